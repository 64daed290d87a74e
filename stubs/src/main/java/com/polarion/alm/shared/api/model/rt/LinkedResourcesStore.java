// Stand-in host's store of work items' linked resources, keyed by the old-API work item: for each
// item, where its links come from (asked each time the field is read, as the host asks the RT server;
// what that throws goes to the reader) and whether the current user may read them. A link is any
// IHasValues with the RT server's link properties (RtLinkData's field names).
package com.polarion.alm.shared.api.model.rt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.polarion.alm.tracker.model.IWorkItem;
import com.polarion.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public final class LinkedResourcesStore {

    private static final Map<IWorkItem, Supplier<? extends Collection<? extends IHasValues>>> LINKS = new ConcurrentHashMap<>();
    private static final Set<IWorkItem> UNREADABLE = ConcurrentHashMap.newKeySet();

    private LinkedResourcesStore() {
    }

    public static void put(@NotNull IWorkItem workItem, @NotNull Supplier<? extends Collection<? extends IHasValues>> links) {
        LINKS.put(workItem, links);
    }

    public static void setReadable(@NotNull IWorkItem workItem, boolean readable) {
        if (readable) {
            UNREADABLE.remove(workItem);
        } else {
            UNREADABLE.add(workItem);
        }
    }

    public static boolean isReadable(@NotNull IWorkItem workItem) {
        return !UNREADABLE.contains(workItem);
    }

    /** The item's links now; none for an item that nothing was put for. */
    @NotNull
    public static List<IHasValues> read(@NotNull IWorkItem workItem) {
        Supplier<? extends Collection<? extends IHasValues>> links = LINKS.get(workItem);
        return links == null ? new ArrayList<>() : new ArrayList<>(links.get());
    }
}
