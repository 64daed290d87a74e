/*
 * Declares the per-project configuration store. Listeners can be registered and removed,
 * initConfiguration seeds the store, and updateConfiguration applies configuration entities keyed
 * by project id and then notifies listeners. The lookups may return null when nothing matches the
 * given ids, so callers must check the result.
 */
package com.siemens.polarion.rt.dataprovider.config;

import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps track of current configuration values and notifies
 * any listeners on any configuration change.
 */
public interface RtConfigurationModel {

    void addConfigurationChangeListener(@NotNull RtConfigurationChangeListener listener);

    void removeConfigurationChangeListener(@NotNull RtConfigurationChangeListener listener);

    void initConfiguration(@NotNull Map<String, RtConfigurationEntity> configurations);

    void updateConfiguration(@NotNull Map<String, RtConfigurationEntity> receivedConfigurations);

    @Nullable
    RtRepositoryCollectionConfiguration getCurrentRepositoryConfigurationFor(@NotNull String projectId,
            @NotNull String repositoryId);

    @Nullable
    RtParserConfiguration getCurrentParserConfigurationFor(@NotNull String projectId, @NotNull String repositoryId,
            @NotNull String parserId);

    @Nullable
    RtConfigurationProvider getConfigurationProvider(@NotNull String projectId);

}
