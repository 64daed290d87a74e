package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * A folder of a repository that is collected.
 */
public class RtPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dir;

    public RtPath(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
