/*
 * JPA entity for the link table; each row is one link from a parsed source element to a referenced
 * object. The link constructor reads the element id and position, the role, message and position
 * of the link, and the object reference. It splits the reference path at its first slash into a
 * project id and an object id. Source file and parser id are not set there and are filled only
 * through their setters. The no-argument constructor used by JPA fills every text field except
 * role and message with an empty string and defaults the type to WORK_ITEM.
 */
package com.siemens.polarion.rt.dataprovider.model;

import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtObjectReference;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Table(name = "link")
@Entity(name = "link")
public class RtLinkEntity {
    @Id
    @GeneratedValue
    @Column(name = "c_pk")
    @Nullable
    private Long id;

    /**
     * Both position columns are not-null, have no setters, and are set by every constructor, so
     * their getters never return null for entities built here.
     */
    @Column(name = "c_element_position", columnDefinition = "text not null")
    private String elementPosition;

    @Column(name = "c_link_position", columnDefinition = "text not null")
    private String linkPosition;

    @Column(name = "c_element", columnDefinition = "text not null")
    @NotNull
    private String element;

    @Column(name = "c_role", columnDefinition = "text")
    @Nullable
    private String role;

    @Column(name = "c_object_type")
    @NotNull
    private RtObjectType objectType;

    @Column(name = "c_project_id", columnDefinition = "text")
    @Nullable
    private String projectId;

    @Column(name = "c_object_id", columnDefinition = "text not null")
    @NotNull
    private String objectId;

    @Column(name = "c_object_rev", columnDefinition = "text")
    @Nullable
    private String objectRevision;

    @Column(name = "c_message", columnDefinition = "text")
    @Nullable
    private String message;

    /**
     * Many links can point to the same source file row. The named foreign key constrains
     * fk_source_file_id, and the column stays null until setSourceFile is called.
     */
    @ManyToOne
    @JoinColumn(name = "fk_source_file_id",
            foreignKey = @ForeignKey(name = "fk_link_source_file"))
    @Nullable
    private RtSourceFileEntity sourceFile;

    @Column(name = "c_parser_id", columnDefinition = "text not null")
    @NotNull
    private String parserId;

    /**
     * Role and message are left null here, while every not-null column gets an empty string or
     * WORK_ITEM.
     */
    public RtLinkEntity() {
        elementPosition = "";
        linkPosition = "";
        element = "";
        objectType = RtObjectType.WORK_ITEM;
        projectId = "";
        objectId = "";
        objectRevision = "";
        parserId = "";
    }

    public RtLinkEntity(@NotNull RtElement rtElement, @NotNull RtLink link) {
        this.element = rtElement.getId();
        this.role = link.getRole();
        RtObjectReference objReference = link.getObjectReference();
        this.objectType = objReference.getObjectType();
        // fromPath throws IllegalArgumentException for a malformed path, so a bad reference aborts
        // construction of the link.
        List<String> pathParts = fromPath(objReference.toPath());
        this.projectId = pathParts.get(0);
        this.objectId = pathParts.get(1);
        this.objectRevision = objReference.getObjectRevision();
        this.message = link.getMessage();
        this.elementPosition = rtElement.getPosition().value();
        // Neither argument carries a parser id, so it starts empty; setParserId is the only way to
        // set it.
        this.parserId = "";
        this.linkPosition = link.getPosition().value();
    }

    /**
     * The path is trimmed and split at its first slash. For example, "proj/WI-1" gives ["proj",
     * "WI-1"] and "a/b/c" gives ["a", "b/c"]. "WI-1" (index -1), "/x" (index 0) and "x/" (slash
     * last) all throw. The returned list has a fixed size.
     */
    @NotNull
    private static List<String> fromPath(@NotNull String path) {
        path = path.trim();
        int index = path.indexOf('/');
        if (index <= 0 || index + 1 == path.length()) {
            throw new IllegalArgumentException("Invalid object reference path: " + path + " It must contain '/' character and it must not be the first or last character");
        }
        return Arrays.asList(path.substring(0, index), path.substring(index + 1));
    }

    @Nullable
    public Long getId() {
        return id;
    }

    @NotNull
    public String getElement() {
        return element;
    }

    public void setElement(@NotNull String element) {
        this.element = element;
    }

    @Nullable
    public String getRole() {
        return role;
    }

    public void setRole(@Nullable String role) {
        this.role = role;
    }

    @NotNull
    public RtObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(@NotNull RtObjectType objectType) {
        this.objectType = objectType;
    }

    @Nullable
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(@Nullable String projectId) {
        this.projectId = projectId;
    }

    @NotNull
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(@NotNull String objectId) {
        this.objectId = objectId;
    }

    @Nullable
    public String getObjectRevision() {
        return objectRevision;
    }

    public void setObjectRevision(@Nullable String objectRevision) {
        this.objectRevision = objectRevision;
    }

    @Nullable
    public RtSourceFileEntity getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(@Nullable RtSourceFileEntity sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    @NotNull
    public String getParserId() {
        return parserId;
    }

    public void setParserId(@NotNull String parserId) {
        this.parserId = parserId;
    }

    @NotNull
    public String getElementPosition() {
        return elementPosition;
    }

    @NotNull
    public String getLinkPosition() {
        return linkPosition;
    }
}
