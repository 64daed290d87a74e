/*
 * Looks up the collector for a repository connection. When it returns null, the engine skips that
 * repository for both scheduled and one-off collection.
 */
package com.siemens.polarion.rt.collectors;

import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.siemens.polarion.rt.collectors.api.RtCollector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtCollectorProvider {
    @Nullable
    RtCollector getCollector(@NotNull IResourceTraceabilityRepositoryConfiguration connectionConfiguration);
}
