package com.siemens.polarion.rt.parsers.api.exceptions;

import org.jetbrains.annotations.NotNull;

/**
 * A file could not be read or parsed at all.
 */
public class RtParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public RtParsingException(@NotNull Throwable cause) {
        super(cause);
    }
}
