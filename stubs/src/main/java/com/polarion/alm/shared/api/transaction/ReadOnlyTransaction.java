// Stand-in for the host's read-only transaction: gives the new-API work item of an old-API one, and
// the UI context it runs in. It can no longer be used once closed.
package com.polarion.alm.shared.api.transaction;

import com.polarion.alm.shared.api.SharedContext;
import com.polarion.alm.shared.api.model.wi.WorkItem;
import com.polarion.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public final class ReadOnlyTransaction {

    @NotNull
    private final SharedContext context;
    private volatile boolean closed;

    ReadOnlyTransaction(@NotNull SharedContext context) {
        this.context = context;
    }

    @NotNull
    public SharedContext context() {
        return context;
    }

    @NotNull
    public WorkItems workItems() {
        if (closed) {
            throw new IllegalStateException("The transaction has ended");
        }
        return () -> workItem -> new WorkItem(this, workItem, null);
    }

    void close() {
        closed = true;
    }

    public interface WorkItems {
        @NotNull
        WorkItemsBy getBy();
    }

    public interface WorkItemsBy {
        /** The work item that the old-API object stands for, read in this transaction. */
        @NotNull
        WorkItem oldApiObject(@NotNull IWorkItem workItem);
    }
}
