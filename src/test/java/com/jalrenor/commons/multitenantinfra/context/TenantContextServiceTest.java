/*
 * Tests that TenantContextService binds a tenant to the current thread only and copies its id into
 * the logging MDC. They also cover the optional thread-name marking and check that clear undoes
 * all of it. tenant is public so other tests can build contexts.
 */
package com.jalrenor.commons.multitenantinfra.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

public class TenantContextServiceTest {

    public static TenantContext tenant(String id, Map<String, String> properties) {
        return new TenantContext(id, "https://" + id + ".example.com", "master", "join", properties);
    }

    @Test
    void keepsTheTenantOfTheCurrentThread() throws Exception {
        TenantContextService service = new TenantContextService();
        TenantContext context = tenant("t1", Map.of());

        service.setTenantContext(context);
        assertSame(context, service.getTenantContext());
        assertEquals("t1", MDC.get(TenantContextService.TENANT_ID_KEY));
        // supplyAsync runs on a pool thread, which sees no context because the binding is per
        // thread.
        assertTrue(CompletableFuture.supplyAsync(service::getOptionalTenantContext).get().isEmpty());

        service.clearTenantContext();
        assertTrue(service.getOptionalTenantContext().isEmpty());
        assertNull(MDC.get(TenantContextService.TENANT_ID_KEY));
        // Without a context, getTenantContext throws, while getOptionalTenantContext returns
        // empty.
        assertThrows(TenantRegistryException.class, service::getTenantContext);
    }

    @Test
    void marksTheThreadNameOnlyWhenAsked() {
        String name = Thread.currentThread().getName();
        TenantContextService marking = new TenantContextService(true);
        marking.setTenantContext(tenant("t1", Map.of()));
        marking.setTenantContext(tenant("t2", Map.of()));
        // Setting t2 after t1 replaces the suffix instead of adding a second one.
        assertEquals(name + "-jftid#t2#", Thread.currentThread().getName());
        marking.clearTenantContext();
        assertEquals(name, Thread.currentThread().getName());

        TenantContextService plain = new TenantContextService();
        plain.setTenantContext(tenant("t1", Map.of()));
        assertEquals(name, Thread.currentThread().getName());
        // Clears the context so no tenant stays bound to the test thread.
        plain.clearTenantContext();
    }
}
