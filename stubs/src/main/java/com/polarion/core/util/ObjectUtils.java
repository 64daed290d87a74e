// Stand-in for the host's com.polarion.core.util.ObjectUtils: only the members the parts call.
package com.polarion.core.util;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Returns the value, failing when it is null. */
    @NotNull
    public static <T> T notNull(@Nullable T value) {
        if (value == null) {
            throw new NullPointerException("Value must not be null");
        }
        return value;
    }

    /** Returns the argument, failing with its name when it is null. */
    @NotNull
    public static <T> T notNullArgument(@NotNull String name, @Nullable T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    public static boolean emptyString(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    /** Reads the named field of the object. */
    @Nullable
    public static Object getValue(@NotNull Object object, @NotNull String propertyName) {
        try {
            return field(object, propertyName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(propertyName, e);
        }
    }

    /** Writes the named field of the object. */
    public static void setValue(@NotNull Object object, @NotNull String propertyName, @Nullable Object value) {
        try {
            field(object, propertyName).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(propertyName, e);
        }
    }

    @NotNull
    private static Field field(@NotNull Object object, @NotNull String propertyName) {
        try {
            Field field = object.getClass().getField(propertyName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Unknown property " + propertyName, e);
        }
    }
}
