// Stand-in for the host's localization: messages from messages.properties beside this class,
// with {0}-style arguments.
package com.polarion.platform.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public final class Localization {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.polarion.platform.i18n.messages");

    private Localization() {
    }

    @NotNull
    public static String getString(@NotNull String key, Object... arguments) {
        String message = MESSAGES.containsKey(key) ? MESSAGES.getString(key) : key;
        return arguments.length == 0 ? message : MessageFormat.format(message, arguments);
    }
}
