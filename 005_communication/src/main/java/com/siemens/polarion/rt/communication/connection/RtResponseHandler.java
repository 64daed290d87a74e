/*
 * Callback that receives the body of a successful RT response.
 */
package com.siemens.polarion.rt.communication.connection;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public interface RtResponseHandler {
    void handle(@NotNull InputStream content);
}
