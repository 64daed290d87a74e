// Stand-in for the host's message renderer: a div of class "rpe-message rpe-message-<level>" holding
// the message text.
package com.polarion.alm.shared.rpe;

import java.util.Locale;

import com.polarion.alm.shared.api.utils.html.HtmlContentBuilder;
import com.polarion.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public final class RpeMessageRenderer {

    private RpeMessageRenderer() {
    }

    public static void renderMessage(@NotNull MessageLevel level, @NotNull HtmlContentBuilder builder,
            @NotNull String message) {
        HtmlTagBuilder div = builder.tag().div();
        div.attributes().className("rpe-message rpe-message-" + level.name().toLowerCase(Locale.ROOT));
        div.append().text(message);
    }
}
