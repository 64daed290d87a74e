// Stand-in for the host's linked resources field of a work item: the links that the stand-in host's
// LinkedResourcesStore holds for the old-API item, readable unless the store says otherwise.
package com.polarion.alm.shared.api.model.rt;

import java.util.ArrayList;

import com.polarion.alm.shared.api.model.wi.WorkItem;
import com.polarion.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public final class LinkedResourcesField {

    @NotNull
    private final WorkItem workItem;
    @NotNull
    private final IWorkItem oldApiObject;

    public LinkedResourcesField(@NotNull WorkItem workItem, @NotNull IWorkItem oldApiObject) {
        this.workItem = workItem;
        this.oldApiObject = oldApiObject;
    }

    @NotNull
    public Permissions can() {
        return new Permissions(LinkedResourcesStore.isReadable(oldApiObject));
    }

    @NotNull
    public ArrayList<LinkedResource> toArrayList() {
        if (!can().read()) {
            throw new IllegalStateException("The linked resources of " + workItem.getReference().id() + " may not be read");
        }
        ArrayList<LinkedResource> result = new ArrayList<>();
        LinkedResourcesStore.read(oldApiObject).forEach(data -> result.add(new LinkedResource(workItem, data)));
        return result;
    }

    public record Permissions(boolean read) {
    }
}
