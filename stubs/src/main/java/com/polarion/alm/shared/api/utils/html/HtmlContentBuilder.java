// Stand-in for the host's HTML content builder: the content of a fragment or of a tag, in the order
// it was appended; text is escaped, and formatted text keeps its line breaks as <br/>.
package com.polarion.alm.shared.api.utils.html;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HtmlContentBuilder {

    /** Escaped HTML (String) or tags, rendered when toString() is called. */
    private final List<Object> parts = new ArrayList<>();

    @NotNull
    public Tags tag() {
        return new Tags();
    }

    @NotNull
    public HtmlContentBuilder text(@NotNull String text) {
        parts.add(escape(text));
        return this;
    }

    @NotNull
    public HtmlContentBuilder textWithFormatting(@NotNull String text) {
        parts.add(escape(text).replace("\r\n", "\n").replace("\n", "<br/>"));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder html = new StringBuilder();
        parts.forEach(html::append);
        return html.toString();
    }

    @NotNull
    static String escape(@NotNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Appends a tag to this content and answers it. */
    public final class Tags {

        @NotNull public HtmlTagBuilder div() { return add("div", false); }
        @NotNull public HtmlTagBuilder table() { return add("table", false); }
        @NotNull public HtmlTagBuilder tr() { return add("tr", false); }
        @NotNull public HtmlTagBuilder td() { return add("td", false); }
        @NotNull public HtmlTagBuilder a() { return add("a", false); }
        @NotNull public HtmlTagBuilder br() { return add("br", true); }

        @NotNull
        private HtmlTagBuilder add(@NotNull String name, boolean empty) {
            HtmlTagBuilder tag = new HtmlTagBuilder(name, empty);
            parts.add(tag);
            return tag;
        }
    }
}
