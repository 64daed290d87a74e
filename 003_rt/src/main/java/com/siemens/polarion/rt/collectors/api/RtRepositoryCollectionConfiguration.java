package com.siemens.polarion.rt.collectors.api;

import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A repository of a project's RT configuration as a collector sees it.
 */
public interface RtRepositoryCollectionConfiguration {

    @NotNull
    String id();

    @NotNull
    IResourceTraceabilityRepositoryConfiguration connectionConfiguration();

    @NotNull
    List<RtBranchConfiguration> branches();

    @NotNull
    String categoryName();
}
