// Stand-in for the host's UI context factory: getInstance() answers the context of the current
// request (a thread's), by default one showing the current data; the host sets another one, e.g. a
// context showing a baseline.
package com.polarion.alm.shared;

import com.polarion.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UiContextFactory {

    private static final ThreadLocal<SharedContext> CURRENT = ThreadLocal.withInitial(() -> new SharedContext(null));

    private UiContextFactory() {
    }

    @NotNull
    public static SharedContext getInstance() {
        return CURRENT.get();
    }

    /** Sets the current thread's context; null goes back to the default one. */
    public static void setInstance(@Nullable SharedContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }
}
