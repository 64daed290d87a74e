/*
 * Carries the ids of the element being compared during one project merge. The project id is fixed
 * at construction, while the merge walk sets and clears the repository, branch and parser ids. One
 * instance is shared by every call in that walk, so a value set at an outer level is seen by
 * nested calls until it is reset.
 */
package com.siemens.polarion.rt.dataprovider.config.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtConfigurationMergeContext {

    @NotNull
    private final String projectId;
    @Nullable
    private String repositoryId;
    @Nullable
    private String branchId;
    @Nullable
    private String parserId;

    public RtConfigurationMergeContext(@NotNull String projectId) {
        this.projectId = projectId;
    }

    @NotNull
    public String getProjectId() {
        return projectId;
    }

    @Nullable
    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(@Nullable String repositryId) {
        this.repositoryId = repositryId;
    }

    @Nullable
    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(@Nullable String branchId) {
        this.branchId = branchId;
    }

    @Nullable
    public String getParserId() {
        return parserId;
    }

    public void setParserId(@Nullable String parserId) {
        this.parserId = parserId;
    }

}
