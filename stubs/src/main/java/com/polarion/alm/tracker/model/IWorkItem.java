// Stand-in for the host's old-API work item: the stand-in host finds the work item's data by it.
package com.polarion.alm.tracker.model;

import com.polarion.platform.persistence.model.IPObject;

public interface IWorkItem extends IPObject {

    String getProjectId();

    String getId();
}
