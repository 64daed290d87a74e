/*
 * Pairs a project id with a repository id so the pair can be used as a map key; equality and
 * hashing both use the two ids.
 */
package com.siemens.polarion.rt.dataprovider.config;

import org.jetbrains.annotations.NotNull;

/**
 * Combination of project and repository IDs. The class is intended to be used
 * as a key in {@link java.util.Map}s.
 */
public class RtProjectRepositoryId {

    @NotNull
    private final String projectId;
    @NotNull
    private final String repoId;

    /**
     * Both ids must be non-null, because hashCode and equals call methods on them and would throw
     * NullPointerException.
     */
    public RtProjectRepositoryId(@NotNull String projectId, @NotNull String repoId) {
        this.projectId = projectId;
        this.repoId = repoId;
    }

    @NotNull
    public String getProjectId() {
        return projectId;
    }

    @NotNull
    public String getRepoId() {
        return repoId;
    }

    @Override
    public int hashCode() {
        // The hash is 31 * (31 + projectId hash) + repoId hash, so swapping the two ids generally
        // changes it.
        final int prime = 31;
        int result = 1;
        result = prime * result + projectId.hashCode();
        result = prime * result + repoId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass is compared rather than instanceof, so an instance of a subclass never equals
        // an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RtProjectRepositoryId other = (RtProjectRepositoryId) obj;
        if (!projectId.equals(other.projectId)) {
            return false;
        }
        if (!repoId.equals(other.repoId)) {
            return false;
        }
        return true;
    }

}
