package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * A branch of a repository and its path in it.
 */
public class RtBranch implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String path;

    public RtBranch(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
