// Stand-in for the host's HTML tag builder: a tag with attributes (values escaped) and content;
// toString() gives its HTML. An empty tag (br) has no content.
package com.polarion.alm.shared.api.utils.html;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class HtmlTagBuilder {

    @NotNull
    private final String name;
    private final boolean empty;
    @NotNull
    private final Attributes attributes = new Attributes();
    @NotNull
    private final HtmlContentBuilder content = new HtmlContentBuilder();

    HtmlTagBuilder(@NotNull String name, boolean empty) {
        this.name = name;
        this.empty = empty;
    }

    @NotNull
    public Attributes attributes() {
        return attributes;
    }

    /** The content of this tag, to append to. */
    @NotNull
    public HtmlContentBuilder append() {
        if (empty) {
            throw new IllegalStateException("<" + name + "> has no content");
        }
        return content;
    }

    @Override
    public String toString() {
        StringBuilder html = new StringBuilder("<").append(name);
        attributes.values.forEach((key, value) -> html.append(' ').append(key).append("=\"")
                .append(HtmlContentBuilder.escape(value)).append('"'));
        return empty ? html.append("/>").toString()
                : html.append('>').append(content).append("</").append(name).append('>').toString();
    }

    public static final class Attributes {

        private final Map<String, String> values = new LinkedHashMap<>();

        @NotNull
        public Attributes className(@NotNull String className) {
            return attribute("class", className);
        }

        @NotNull
        public Attributes href(@NotNull String url) {
            return attribute("href", url);
        }

        @NotNull
        public Attributes title(@NotNull String title) {
            return attribute("title", title);
        }

        @NotNull
        public Attributes attribute(@NotNull String name, @NotNull String value) {
            values.put(name, value);
            return this;
        }
    }
}
