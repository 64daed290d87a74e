// Stand-in for the host's shared UI context: localization, HTML fragment builders and the baseline
// revision being viewed (null for the current data).
package com.polarion.alm.shared.api;

import com.polarion.alm.shared.api.utils.SharedLocalization;
import com.polarion.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedContext {

    @NotNull
    private final SharedLocalization localization = new SharedLocalization();
    @Nullable
    private final String baselineRevision;

    public SharedContext(@Nullable String baselineRevision) {
        this.baselineRevision = baselineRevision;
    }

    @NotNull
    public SharedLocalization localization() {
        return localization;
    }

    @Nullable
    public String baselineRevision() {
        return baselineRevision;
    }

    @NotNull
    public HtmlFragmentBuilderTarget createHtmlFragmentBuilderFor() {
        return new HtmlFragmentBuilderTarget();
    }

    /** Where the fragment is shown; the stand-in has only the web UI. */
    public final class HtmlFragmentBuilderTarget {

        @NotNull
        public HtmlFragmentBuilder gwt() {
            return new HtmlFragmentBuilder(SharedContext.this);
        }
    }
}
