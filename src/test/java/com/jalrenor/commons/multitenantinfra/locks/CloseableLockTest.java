/*
 * Checks that CloseableLock.lock acquires the wrapped lock and returns a resource whose close, run
 * by try-with-resources, releases it.
 */
package com.jalrenor.commons.multitenantinfra.locks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class CloseableLockTest {

    @Test
    void holdsTheLockInsideTheBlockOnly() {
        ReentrantLock lock = new ReentrantLock();
        try (CloseableLock<ReentrantLock> ignored = new CloseableLock<>(lock).lock()) {
            assertTrue(lock.isHeldByCurrentThread());
        }
        // isLocked is false only when no thread holds the lock, so leaving the block released it.
        assertFalse(lock.isLocked());
    }
}
