// Stand-in for the host's old-API persistent object: only what the parts call.
package com.polarion.platform.persistence.model;

public interface IPObject {

    /** Whether the object has been saved. */
    boolean isPersisted();
}
