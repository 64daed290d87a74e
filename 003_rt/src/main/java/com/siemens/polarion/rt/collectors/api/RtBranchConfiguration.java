package com.siemens.polarion.rt.collectors.api;

import com.polarion.subterra.base.location.ILocation;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A branch of a repository and the absolute locations in it that are collected.
 */
public interface RtBranchConfiguration {

    @NotNull
    String id();

    @NotNull
    Set<ILocation> locations();
}
