// Stand-in for the host's new-API work item, read in a transaction for an old-API work item; its
// linked resources field reads what the stand-in host's LinkedResourcesStore holds for that item.
package com.polarion.alm.shared.api.model.wi;

import com.polarion.alm.shared.api.model.ModelObject;
import com.polarion.alm.shared.api.model.rt.LinkedResourcesField;
import com.polarion.alm.shared.api.transaction.ReadOnlyTransaction;
import com.polarion.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkItem implements ModelObject {

    @NotNull
    private final ReadOnlyTransaction transaction;
    @NotNull
    private final IWorkItem oldApiObject;
    @NotNull
    private final WorkItemReference reference;

    public WorkItem(@NotNull ReadOnlyTransaction transaction, @NotNull IWorkItem oldApiObject,
            @Nullable String revision) {
        this.transaction = transaction;
        this.oldApiObject = oldApiObject;
        this.reference = new WorkItemReference(oldApiObject.getProjectId(), oldApiObject.getId(), revision);
    }

    @NotNull
    public Fields fields() {
        return new Fields();
    }

    @NotNull
    public ReadOnlyTransaction transaction() {
        return transaction;
    }

    @Override
    @NotNull
    public WorkItemReference getReference() {
        return reference;
    }

    /** This work item as it was in the given revision. */
    @NotNull
    public WorkItem inRevision(@NotNull String revision) {
        return new WorkItem(transaction, oldApiObject, revision);
    }

    public final class Fields {

        @NotNull
        public LinkedResourcesField linkedResources() {
            return new LinkedResourcesField(WorkItem.this, oldApiObject);
        }
    }
}
