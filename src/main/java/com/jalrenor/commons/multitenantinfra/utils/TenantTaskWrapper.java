package com.jalrenor.commons.multitenantinfra.utils;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Optional;

/**
 * Decorates Runnables to be executed by thread pool
 * This decorated runnable contains the tenant context
 * We should set the tenant context before running the original runnable and clear it at the end.
 */
public class TenantTaskWrapper {

    private final TenantContextService service;

    public TenantTaskWrapper(TenantContextService service) {
        this.service = service;
    }

    public Runnable addTenantContext(Runnable r) {
        Optional<TenantContext> tenantContext = service.getOptionalTenantContext();
        if (tenantContext.isPresent()) {
            return new TenantRunnableDecorator(tenantContext.get(), service, r);
        }
        return r;
    }

    static class TenantRunnableDecorator implements Runnable {
        private final TenantContext tenantContext;
        private final TenantContextService service;
        private final Runnable runnable;

        public TenantRunnableDecorator(TenantContext tenantContext, TenantContextService service, Runnable runnable) {
            this.tenantContext = tenantContext;
            this.service = service;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            service.setTenantContext(tenantContext);
            try {
                runnable.run();
            } finally {
                service.clearTenantContext();
            }
        }
    }
}
