package com.siemens.polarion.rt.dataprovider.config;

import org.jetbrains.annotations.NotNull;

/**
 * Merge command intended to be run against given repository.
 */
public interface RtConfigurationRepositoryScopeMergeCommand extends RtConfigurationProjectScopeMergeCommand {

    /**
     * @return ID of repository. Must not be null.
     */
    @NotNull
    String getRepositoryId();

}
