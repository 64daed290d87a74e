/*
 * Describes a link's target through its object kind, its path within a project and an optional
 * revision that may be null.
 */
package com.siemens.polarion.rt.parsers.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The object a link points to.
 */
public interface RtObjectReference {
    @NotNull
    RtObjectType getObjectType();

    /**
     * "project/objectId".
     */
    @NotNull
    String toPath();

    @Nullable
    String getObjectRevision();
}
