// Stand-in for the host's registry of external repository providers: the web address of a project's
// repository, as the host registered it (none when it did not).
package com.polarion.platform.repository.external;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IExternalRepositoryProviderRegistry {

    void registerRepository(@NotNull String projectId, @NotNull String repositoryId, @NotNull String webUrl);

    @Nullable
    String getRepositoryUrl(@NotNull String projectId, @NotNull String repositoryId);
}
