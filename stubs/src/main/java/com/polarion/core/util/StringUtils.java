// Stand-in for the host's com.polarion.core.util.StringUtils: only the members the parts call.
package com.polarion.core.util;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtils {

    private StringUtils() {
    }

    @NotNull
    public static String getEmptyIfNull(@Nullable String value) {
        return value == null ? "" : value;
    }

    @Nullable
    public static String getNullIfEmpty(@Nullable String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    @Nullable
    public static String getNullIfEmptyTrimmed(@Nullable String value) {
        return isEmptyTrimmed(value) ? null : value.trim();
    }

    public static boolean isEmptyTrimmed(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    @Nullable
    public static String removeSlashAtEnd(@Nullable String value) {
        String result = value;
        while (result != null && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Splits at any of the delimiter characters, trims the parts and drops the empty ones. */
    @NotNull
    public static String[] splitNoEmptyTrimmed(@Nullable String value, @NotNull String delimiters) {
        if (value == null) {
            return new String[0];
        }
        StringBuilder pattern = new StringBuilder("[");
        delimiters.chars().forEach(c -> pattern.append("\\").append((char) c));
        return Arrays.stream(value.split(pattern.append("]").toString()))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .toArray(String[]::new);
    }
}
