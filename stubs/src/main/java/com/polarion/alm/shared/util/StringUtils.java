// Stand-in for the host's com.polarion.alm.shared.util.StringUtils: only the members the parts call.
package com.polarion.alm.shared.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmptyTrimmed(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    @NotNull
    public static String getNotNull(@Nullable String value) {
        return value == null ? "" : value;
    }
}
