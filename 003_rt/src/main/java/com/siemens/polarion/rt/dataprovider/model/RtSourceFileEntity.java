/*
 * JPA entity for the source_file table; each row describes one file in a repository branch and
 * records the project that owns it. The file-properties constructor splits the file's location
 * into name, extension and parent path with RtSourceFileUtils, and copies branch, repository id
 * and owner project id. Links refer to these rows through their many-to-one source file field.
 * getFileName rebuilds the file name by joining name and extension with nothing between them. The
 * no-argument constructor for JPA fills every column with an empty string.
 */
package com.siemens.polarion.rt.dataprovider.model;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.utils.RtSourceFileUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Table(name = "source_file")
@Entity(name = "sourceFile")
public class RtSourceFileEntity {
    /**
     * The persistence provider generates the key, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue
    @Column(name = "c_pk")
    @Nullable
    private Long id;

    @Column(name = "c_name", columnDefinition = "text not null")
    @NotNull
    private String name;

    @Column(name = "c_extension", columnDefinition = "text not null")
    @NotNull
    private String extension;

    @Column(name = "c_path", columnDefinition = "text not null")
    @NotNull
    private String path;

    @Column(name = "c_branch", columnDefinition = "text not null")
    @NotNull
    private String branch;

    @Column(name = "c_repository_id", columnDefinition = "text not null")
    @NotNull
    private String repositoryId;

    @Column(name = "c_owner_project_id", columnDefinition = "text")
    @NotNull
    private String ownerProjectId;

    public RtSourceFileEntity() {
        name = "";
        extension = "";
        path = "";
        branch = "";
        repositoryId = "";
        ownerProjectId = "";
    }

    /**
     * Name, extension and path all come from the same location, so they describe the same file.
     */
    public RtSourceFileEntity(@NotNull RtFileProperties fileInfo) {
        ILocation location = fileInfo.getLocation();
        this.name = RtSourceFileUtils.getName(location);
        this.extension = RtSourceFileUtils.getExtension(location);
        this.path = RtSourceFileUtils.getParentPath(location);
        this.branch = fileInfo.getBranch();
        this.repositoryId = fileInfo.getRepositoryId();
        this.ownerProjectId = fileInfo.getProjectId();
    }

    @Nullable
    public Long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Name and extension are joined directly with no separator, so any separator must already be
     * part of one of the two values.
     */
    @NotNull
    public String getFileName() {
        return name + extension;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public void setPath(@NotNull String path) {
        this.path = path;
    }

    @NotNull
    public String getBranch() {
        return branch;
    }

    public void setBranch(@NotNull String branch) {
        this.branch = branch;
    }

    @NotNull
    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(@NotNull String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @NotNull
    public String getOwnerProjectId() {
        return ownerProjectId;
    }

    public void setOwnerProjectId(@NotNull String ownerProjectId) {
        this.ownerProjectId = ownerProjectId;
    }

    /**
     * Prints the key, which is null before persisting, and the joined file name.
     */
    @Override
    public String toString() {
        return "ParseResult{" +
                "id=" + id +
                ", fileName='" + name + extension + '\'' +
                '}';
    }
}
