// Stand-in for the host's answer for one project: its revision, its repository connection entries
// and its RT configuration; both are null for a project whose revision has not changed.
package com.polarion.platform.repository.external.internal.rt;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtPolarionProjectConfiguration {

    @NotNull
    private final String projectId;
    private final long lastRevision;
    @Nullable
    private final List<String> repositoryConfigurations;
    @Nullable
    private final RtPolarionConfiguration configuration;

    public RtPolarionProjectConfiguration(@NotNull String projectId, long lastRevision,
            @Nullable List<String> repositoryConfigurations, @Nullable RtPolarionConfiguration configuration) {
        this.projectId = projectId;
        this.lastRevision = lastRevision;
        this.repositoryConfigurations = repositoryConfigurations;
        this.configuration = configuration;
    }

    @NotNull
    public String getProjectId() {
        return projectId;
    }

    public long getLastRevision() {
        return lastRevision;
    }

    @Nullable
    public List<String> getRepositoryConfigurations() {
        return repositoryConfigurations;
    }

    @Nullable
    public RtPolarionConfiguration getConfiguration() {
        return configuration;
    }

    /** True for a project that is unchanged since the revision asked with. */
    public boolean isEmpty() {
        return repositoryConfigurations == null && configuration == null;
    }
}
