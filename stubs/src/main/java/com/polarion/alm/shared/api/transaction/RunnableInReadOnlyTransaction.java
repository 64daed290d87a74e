// Stand-in for the host's code run in a read-only transaction.
package com.polarion.alm.shared.api.transaction;

import org.jetbrains.annotations.NotNull;

public interface RunnableInReadOnlyTransaction<T> {

    T run(@NotNull ReadOnlyTransaction transaction);
}
