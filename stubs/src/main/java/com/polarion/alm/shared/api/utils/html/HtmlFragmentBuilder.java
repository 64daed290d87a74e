// Stand-in for the host's HTML fragment builder: top-level content built for a UI context;
// toString() gives the fragment's HTML.
package com.polarion.alm.shared.api.utils.html;

import com.polarion.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;

public final class HtmlFragmentBuilder extends HtmlContentBuilder {

    @NotNull
    private final SharedContext context;

    public HtmlFragmentBuilder(@NotNull SharedContext context) {
        this.context = context;
    }

    @NotNull
    public SharedContext context() {
        return context;
    }

    /** A new, empty fragment builder for the same context. */
    @NotNull
    public HtmlFragmentBuilder createNewFragmentBuilder() {
        return new HtmlFragmentBuilder(context);
    }
}
