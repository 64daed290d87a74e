// Stand-in for the host's field of a model object; the stand-in's fields may always be read, so
// getIfCan() answers what get() does.
package com.polarion.alm.shared.api.model.fields;

import org.jetbrains.annotations.Nullable;

public class Field<T> {

    @Nullable
    private final T value;

    public Field(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    public T get() {
        return value;
    }

    @Nullable
    public T getIfCan() {
        return value;
    }
}
