// Stand-in for the host's text field. Its message is an optional text telling what the value means
// (e.g. "line 12" for a position), which render().withMessage() shows instead of the bare value.
package com.polarion.alm.shared.api.model.fields;

import com.polarion.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringField extends Field<String> {

    @Nullable
    private final String message;

    public StringField(@Nullable String value, @Nullable String message) {
        super(value);
        this.message = message;
    }

    @NotNull
    public Renderer render() {
        return new Renderer();
    }

    public final class Renderer {

        private boolean withMessage;

        @NotNull
        public Renderer withMessage() {
            withMessage = true;
            return this;
        }

        /** Writes the value (or its message) as escaped text; nothing when both are empty. */
        public void htmlTo(@NotNull HtmlContentBuilder builder) {
            String text = withMessage && message != null && !message.trim().isEmpty() ? message : get();
            if (text != null) {
                builder.text(text);
            }
        }
    }
}
