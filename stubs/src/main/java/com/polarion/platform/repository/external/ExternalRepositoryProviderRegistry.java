// Stand-in for the host's registry of external repository providers: web addresses in memory, by
// project and repository id. PlatformContext creates it (META-INF/host-services.properties).
package com.polarion.platform.repository.external;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExternalRepositoryProviderRegistry implements IExternalRepositoryProviderRegistry {

    private final Map<String, String> urls = new ConcurrentHashMap<>();

    @Override
    public void registerRepository(@NotNull String projectId, @NotNull String repositoryId, @NotNull String webUrl) {
        urls.put(projectId + '/' + repositoryId, webUrl);
    }

    @Override
    @Nullable
    public String getRepositoryUrl(@NotNull String projectId, @NotNull String repositoryId) {
        return urls.get(projectId + '/' + repositoryId);
    }
}
