/*
 * Checks that TenantTaskWrapper captures the tenant context that is current when a task is
 * wrapped. It installs that context on whichever thread runs the task and removes it afterwards.
 */
package com.jalrenor.commons.multitenantinfra.utils;

import static com.jalrenor.commons.multitenantinfra.context.TenantContextServiceTest.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TenantTaskWrapperTest {

    @Test
    void carriesTheTenantIntoAPoolThreadAndClearsItAfter() throws Exception {
        TenantContextService service = new TenantContextService();
        TenantTaskWrapper wrapper = new TenantTaskWrapper(service);
        Runnable plain = () -> { };
        // With no context set, wrapping returns the very same Runnable.
        assertSame(plain, wrapper.addTenantContext(plain));

        TenantContext context = tenant("t1", Map.of());
        AtomicReference<Optional<TenantContext>> seen = new AtomicReference<>();
        service.setTenantContext(context);
        Runnable task = wrapper.addTenantContext(() -> seen.set(service.getOptionalTenantContext()));
        // The context is cleared before the task runs, so the task can only see the context
        // captured at wrap time.
        service.clearTenantContext();

        // The pool has a single worker thread, so the second submission runs on the same thread as
        // the wrapped task and shows that nothing was left behind.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // get waits for the task and rethrows any failure from it.
            pool.submit(task).get();
            assertEquals(Optional.of(context), seen.get());
            assertTrue(pool.submit(service::getOptionalTenantContext).get().isEmpty());
        } finally {
            pool.shutdown();
        }
    }
}
