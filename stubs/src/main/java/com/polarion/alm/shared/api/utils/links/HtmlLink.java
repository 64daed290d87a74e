// Stand-in for the host's HTML link: where it points and the text it shows.
package com.polarion.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;

public record HtmlLink(@NotNull String url, @NotNull String label) {
}
