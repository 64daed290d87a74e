// Stand-in for the host's com.polarion.core.util.locks.LockUtils: runs code while holding a lock.
package com.polarion.core.util.locks;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class LockUtils {

    private LockUtils() {
    }

    public static <T> T doWithLock(@NotNull Lock lock, @NotNull Supplier<T> code) {
        lock.lock();
        try {
            return code.get();
        } finally {
            lock.unlock();
        }
    }

    public static void doWithLockVoid(@NotNull Lock lock, @NotNull Runnable code) {
        doWithLock(lock, () -> {
            code.run();
            return null;
        });
    }
}
