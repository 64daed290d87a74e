// Stand-in for the host's new-API model object: the stand-in's model objects are work items, so the
// reference is a work item reference.
package com.polarion.alm.shared.api.model;

import com.polarion.alm.shared.api.model.wi.WorkItemReference;

import org.jetbrains.annotations.NotNull;

public interface ModelObject {

    @NotNull
    WorkItemReference getReference();
}
