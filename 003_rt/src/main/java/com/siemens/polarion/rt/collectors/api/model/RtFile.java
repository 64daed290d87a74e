package com.siemens.polarion.rt.collectors.api.model;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A collected file: its properties and its content.
 */
public interface RtFile {
    @NotNull
    RtFileProperties getFileProperties();

    /**
     * A new stream on every call; the caller closes it.
     */
    @NotNull
    InputStream getContent();
}
