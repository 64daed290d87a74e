package com.siemens.polarion.rt.parsers.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link found in a comment: the referenced object, the link's position, and its optional role and
 * message.
 */
public interface RtLink {
    @NotNull
    RtPosition getPosition();

    @NotNull
    RtObjectReference getObjectReference();

    @Nullable
    String getMessage();

    @Nullable
    String getRole();
}
