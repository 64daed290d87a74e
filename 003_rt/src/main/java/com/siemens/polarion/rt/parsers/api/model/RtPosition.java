package com.siemens.polarion.rt.parsers.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place in a parsed file.
 */
public interface RtPosition {
    /**
     * The stored form of the position.
     */
    @NotNull
    String value();

    /**
     * The line number (from 1), or null when the position is not a line of a text file.
     */
    @Nullable
    Integer lineNumber();
}
