package com.jalrenor.commons.multitenantinfra.locks;

import java.util.concurrent.locks.Lock;

/**
 * Convenience class that wraps a {@code Lock} so it can be used with try-with-resources. E.g
 * <pre>
 * try (CloseableLock l = new CloseableLock(somelock).lock()) {
 *     ...
 * }
 * </pre>
 */
public class CloseableLock<T extends Lock> implements AutoCloseable {
    private final T lock;

    public CloseableLock(T lock) {
        this.lock = lock;
    }

    public CloseableLock<T> lock() {
        lock.lock();
        return this;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
