// Stand-in for the host's linked resource: one RT link of a work item.
package com.polarion.alm.shared.api.model.rt;

import com.polarion.alm.shared.api.model.wi.WorkItem;
import com.polarion.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public final class LinkedResource {

    @NotNull
    private final LinkedResourceFields fields;

    public LinkedResource(@NotNull WorkItem workItem, @NotNull IHasValues data) {
        this.fields = new LinkedResourceFields(workItem, data);
    }

    @NotNull
    public LinkedResourceFields fields() {
        return fields;
    }
}
