package com.siemens.polarion.rt.dataprovider.config;

import org.jetbrains.annotations.NotNull;

/**
 * Merge command intended to be run against given project.
 */
public interface RtConfigurationProjectScopeMergeCommand {

    /**
     * Applies the change for the project given by getProjectId.
     */
    void process();

    /**
     * @return ID of project. Must not be null.
     */
    @NotNull
    String getProjectId();

}
