// Stand-in for the host's transactional executor: opens a read-only transaction on the current UI
// context, runs the code in it and closes it afterwards; what the code throws goes to the caller.
package com.polarion.alm.shared.api.transaction;

import com.polarion.alm.shared.UiContextFactory;

import org.jetbrains.annotations.NotNull;

public final class TransactionalExecutor {

    private TransactionalExecutor() {
    }

    public static <T> T executeSafelyInReadOnlyTransaction(@NotNull RunnableInReadOnlyTransaction<T> runnable) {
        ReadOnlyTransaction transaction = new ReadOnlyTransaction(UiContextFactory.getInstance());
        try {
            return runnable.run(transaction);
        } finally {
            transaction.close();
        }
    }
}
