// Stand-in for the host's Guice contributions: a set binding (Multibinder) of one contribution type,
// which the host reads from the injector as Set<T>.
package com.polarion.platform.guice.internal;

import com.google.inject.Binder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

import org.jetbrains.annotations.NotNull;

public final class Contributions<T> {

    @NotNull
    private final Multibinder<T> binder;

    public Contributions(@NotNull Binder binder, @NotNull Class<T> type) {
        this.binder = Multibinder.newSetBinder(binder, type);
    }

    @NotNull
    public LinkedBindingBuilder<T> addBinding() {
        return binder.addBinding();
    }
}
