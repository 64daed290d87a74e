/*
 * Lazily creates one shared RtServer, backed by RtServerImpl and a new RtRequestFactory, and
 * returns that same instance to every caller.
 */
package com.siemens.polarion.rt.communication;

import com.siemens.polarion.rt.communication.connection.RtRequestFactory;
import com.siemens.polarion.rt.communication.impl.RtServerImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Service providing access to RtServer interface.
 */
public class RtServerAccessor {
    private static RtServer rtServer;

    @NotNull
    public static synchronized RtServer get() {
        if (rtServer == null) {
            rtServer = new RtServerImpl(new RtRequestFactory());
        }
        return rtServer;
    }
}
