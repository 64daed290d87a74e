/*
 * Builds an Axis server manager from the server-config.wsdd resource found through this class's
 * class loader, and lets callers start it on a given port and stop it.
 */
package com.siemens.polarion.rt.communication.ws;

import com.polarion.alm.ws.AxisServerManager;

public class RtStandaloneAxis {
    private final AxisServerManager serverManager;

    public RtStandaloneAxis() {
        Class<RtStandaloneAxis> executionContextClass = RtStandaloneAxis.class;
        serverManager = new AxisServerManager(
                executionContextClass.getClassLoader().getResourceAsStream("server-config.wsdd"),
                executionContextClass);
    }

    public void start(int port) throws Exception {
        serverManager.start(port);
    }

    public void stop() {
        serverManager.stop();
    }
}
