// Stand-in for the host's shared localization: the messages of com/polarion/platform/i18n/messages.properties
// (through the Localization stand-in), with {0}-style arguments.
package com.polarion.alm.shared.api.utils;

import com.polarion.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;

public final class SharedLocalization {

    @NotNull
    public String getString(@NotNull String key, String... arguments) {
        return Localization.getString(key, (Object[]) arguments);
    }
}
