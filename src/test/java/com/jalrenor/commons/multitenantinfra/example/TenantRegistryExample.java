/*
 * Runnable example that builds a tenant-aware configuration from a bundled system.yaml and opens
 * the registry for the service example. It prints readiness, then each tenant's URL in id order.
 * Binding the first tenant to the thread makes the next sysconfig lookup return that tenant's
 * value, with an empty default.
 */
package com.jalrenor.commons.multitenantinfra.example;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The README's example: the service "example" reads its tenants from a local etcd, then a setting of one tenant.
 * Run with {@code mvn -B -q test-compile exec:java}.
 */
public class TenantRegistryExample {

    public static void main(String[] args) throws Exception {
        TenantContextService tenantContextService = new TenantContextService();
        TenantAwareSysconfig sysconfig = new TenantAwareSysconfig.Builder()
                .withSystemYaml(TenantRegistryExample.class.getResourceAsStream("system.yaml"))
                .withTenantContextService(tenantContextService)
                .build();
        // The empty set means no keys beyond the three core ones are required for a tenant
        // context.
        TenantRegistryService registry = new TenantRegistryService(
                new MultiTenantConfigurationImpl(sysconfig, "example"), "example", Set.of());

        System.out.println("registry ready: " + registry.isReady());
        List<TenantContext> tenants = registry.getAllTenantContexts().values().stream()
                .sorted(Comparator.comparing(TenantContext::getId)).toList();
        tenants.forEach(tenant -> System.out.println("tenant " + tenant.getId() + ": " + tenant.getJpdUrl()));

        if (!tenants.isEmpty()) {
            tenantContextService.setTenantContext(tenants.get(0));
            System.out.println("example.greeting of " + tenants.get(0).getId() + ": "
                    + sysconfig.get("example.greeting", ""));
        }
        // System.exit ends the JVM even while other non-daemon threads are still running.
        System.exit(0);
    }
}
