/*
 * JPA entity for one row of the collection_run table. It records, per project, repository and
 * branch, the last processed revision as text. Both constructors set every non-null column, with
 * empty strings where no value is known. The revision always starts empty and can only be changed
 * through its setter.
 */
package com.siemens.polarion.rt.dataprovider.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Table(name = "collection_run")
@Entity(name = "collectionRun")
public class RtCollectionRunEntity {
    /**
     * The persistence provider generates the key, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue
    @Column(name = "c_pk")
    @Nullable
    private Long id;

    @Column(name = "c_project_id", columnDefinition = "text not null")
    @NotNull
    private String projectId;

    @Column(name = "c_repository_id", columnDefinition = "text not null")
    @NotNull
    private String repositoryId;

    @Column(name = "c_branch", columnDefinition = "text not null")
    @NotNull
    private String branch;

    /**
     * The revision is stored as free text, not a number, and is empty until a run records one.
     */
    @Column(name = "c_last_processed_rev", columnDefinition = "text not null")
    @NotNull
    private String lastProcessedRevision;

    /**
     * JPA needs this no-argument constructor; it delegates with empty strings so the not-null
     * columns are never null.
     */
    public RtCollectionRunEntity() {
        this("", "", "");
    }

    public RtCollectionRunEntity(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch) {
        this.projectId = projectId;
        this.repositoryId = repositoryId;
        this.branch = branch;
        // No revision has been processed yet for a new run, so this starts empty rather than null.
        this.lastProcessedRevision = "";
    }

    @Nullable
    public Long getId() {
        return id;
    }

    @NotNull
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(@NotNull String projectId) {
        this.projectId = projectId;
    }

    @NotNull
    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(@NotNull String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @NotNull
    public String getBranch() {
        return branch;
    }

    public void setBranch(@NotNull String branch) {
        this.branch = branch;
    }

    @NotNull
    public String getLastProcessedRevision() {
        return lastProcessedRevision;
    }

    public void setLastProcessedRevision(@NotNull String lastProcessedRevision) {
        this.lastProcessedRevision = lastProcessedRevision;
    }
}
