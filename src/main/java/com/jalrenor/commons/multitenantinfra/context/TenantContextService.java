package com.jalrenor.commons.multitenantinfra.context;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

/**
 * To manage and interact with tenant context
 */
@Slf4j
public class TenantContextService {
    public static final String TENANT_ID_KEY = "tenantid";
    private static final String THREAD_TENANT_PREFIX = "-jftid";
    private static final String THREAD_TENANT_PATTERN = "%s" + THREAD_TENANT_PREFIX + "#%s#";
    /**
     * The reluctant ".*?" stops at the first closing '#', so each marker is matched on its own
     * rather than one span running to the last '#'.
     */
    private static final String THREAD_NAME_REGEX = THREAD_TENANT_PREFIX + "#.*?#";

    /**
     * Per thread, so pooled threads keep the context until it is cleared.
     */
    private final ThreadLocal<TenantContext> tenantContext = new ThreadLocal<>();
    private final boolean shouldModifyThreadName;

    public TenantContextService() {
        this(false);
    }

    public TenantContextService(boolean shouldModifyThreadName) {
        this.shouldModifyThreadName = shouldModifyThreadName;
    }

    /**
     * To get Tenant Context.
     *
     * @return Tenant Context
     * @throws TenantRegistryException will be thrown if tenant context is not set
     */
    public TenantContext getTenantContext() throws TenantRegistryException {
        return getOptionalTenantContext().orElseThrow(() -> new TenantRegistryException("Tenant context is missing"));
    }

    public Optional<TenantContext> getOptionalTenantContext() {
        return Optional.ofNullable(tenantContext.get());
    }

    /**
     * To set Tenant Context
     *
     * @param tenantContext Tenant Context object to be set
     */
    public void setTenantContext(TenantContext tenantContext) {
        log.debug("Set tenant context: {}", tenantContext);
        this.tenantContext.set(tenantContext);
        MDC.put(TENANT_ID_KEY, tenantContext.getId());
        markTenantThread(tenantContext.getId());
    }

    /**
     * To clear Tenant Context info
     */
    public void clearTenantContext() {
        TenantContext currentContext = tenantContext.get();
        if (currentContext != null) {
            log.debug("Remove tenant context id: {}", currentContext.getId());
            tenantContext.remove();
            MDC.remove(TENANT_ID_KEY);
        }
        // Runs even when no context is set, so a name still carrying a marker is cleaned anyway.
        unmarkTenantThread();
    }

    /**
     * Marks the thread in case it handles a tenant request.
     * This can be used downstream for specific handling of tenant requests.
     * Note: This method is optional and will only be executed if the service requires thread name marking.
     *
     * @param tenantId - tenant id
     */
    private void markTenantThread(String tenantId) {
        if (shouldModifyThreadName) {
            // Strip any earlier marker first so that setting a context twice replaces the tenant
            // instead of stacking markers, e.g. "worker-1-jftid#t1#" becomes "worker-1-jftid#t2#",
            // not "worker-1-jftid#t1#-jftid#t2#".
            unmarkTenantThread();
            Thread.currentThread().setName(String.format(THREAD_TENANT_PATTERN, Thread.currentThread().getName(), tenantId));
        }
    }

    /**
     * Removes the tenant markers from the thread's name
     */
    private void unmarkTenantThread() {
        // Skips the regex replace when the name holds no marker.
        if (shouldModifyThreadName && Thread.currentThread().getName().contains(THREAD_TENANT_PREFIX)) {
            Thread.currentThread().setName(Thread.currentThread().getName().replaceAll(THREAD_NAME_REGEX, ""));
        }
    }

}
