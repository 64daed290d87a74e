package com.siemens.polarion.rt.collectors.api.model;

import com.polarion.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

/**
 * Where a collected file comes from: project, repository, branch and its absolute location.
 */
public interface RtFileProperties {
    @NotNull
    String getProjectId();

    @NotNull
    String getRepositoryId();

    @NotNull
    String getBranch();

    @NotNull
    ILocation getLocation();
}
