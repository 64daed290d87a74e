/*
 * JPA entity for the configuration table, holding one project's configuration object plus the
 * revision it came from and an update date. The constructor copies the project id and revision out
 * of the configuration, so the columns match the object they were built from. isFilled reports
 * whether both the RT part and the repository part are present. The controller uses it to decide
 * whether a configuration fetched for a project gets stored.
 */
package com.siemens.polarion.rt.dataprovider.model;

import com.siemens.polarion.rt.communication.ws.client.types.rt.RtProjectConfiguration;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Table(name = "configuration")
@Entity(name = "configuration")
public class RtConfigurationEntity {
    @Id
    @GeneratedValue
    @Column(name = "c_pk")
    @Nullable
    private Long id;

    /**
     * Unique, so each project id appears in at most one row; null is allowed.
     */
    @Column(name = "c_project_id", columnDefinition = "text", unique = true)
    @Nullable
    private String projectId;

    /**
     * Hibernate's "serializable" type writes the whole object as Java-serialized bytes into the
     * bytea column, so changes to that class's serialized form affect rows that are already
     * stored.
     */
    @Column(name = "c_configuration", columnDefinition = "bytea not null")
    @Type(type = "serializable")
    @NotNull
    private RtProjectConfiguration configuration;

    /**
     * -1 marks a date that was never set; neither constructor changes it.
     */
    @Column(name = "c_updated_date", columnDefinition = "bigint not null")
    @NotNull
    private Long updatedDate = -1L;

    /**
     * The -1 initializer is always overwritten by the constructor with the configuration's own
     * revision.
     */
    @Column(name = "c_last_revision", columnDefinition = "bigint not null")
    @NotNull
    private Long lastRevision = -1L;

    /**
     * JPA needs a no-argument constructor; this one wraps a fresh empty configuration and copies
     * its project id and revision.
     */
    public RtConfigurationEntity() {
        this(new RtProjectConfiguration());
    }

    public RtConfigurationEntity(@NotNull RtProjectConfiguration configuration) {
        this.projectId = configuration.getProjectId();
        this.lastRevision = configuration.getLastRevision();
        this.configuration = configuration;
    }

    @Nullable
    public Long getId() {
        return id;
    }

    @Nullable
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(@Nullable String projectId) {
        this.projectId = projectId;
    }

    @NotNull
    public RtProjectConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@NotNull RtProjectConfiguration configuration) {
        this.configuration = configuration;
    }

    @NotNull
    public Long getLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(@NotNull Long lastRevision) {
        this.lastRevision = lastRevision;
    }

    @NotNull
    public Long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(@NotNull Long updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Both parts must be non-null. A configuration with only one part counts as unfilled, and the
     * controller does not store it.
     */
    public boolean isFilled() {
        return configuration.getRtConfiguration() != null && configuration.getRepositoryConfigurations() != null;
    }
}
