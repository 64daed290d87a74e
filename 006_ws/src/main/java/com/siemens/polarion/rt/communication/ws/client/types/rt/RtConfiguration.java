/*
 * Wraps the array of categories that make up a project's configuration. The wrapper passes null
 * instead of this object when the host has no configuration.
 */
package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * The RT configuration of a project.
 */
public class RtConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private RtCategory[] categories;

    public RtConfiguration(RtCategory[] categories) {
        this.categories = categories;
    }

    public RtCategory[] getCategories() {
        return categories;
    }
}
