/*
 * Reads one service's multi-tenant settings from SysConfig, all under the key prefix
 * "<serviceName>.multiTenant.". The constructor checks both arguments, builds the prefix, and
 * creates the nested tenant-registry client settings once, handing them the same SysConfig and
 * prefix. Each getter queries SysConfig on every call, so nothing is cached here.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

import org.jfrog.common.ArgUtils;

/**
 * Implementation of {@link MultiTenantConfiguration}
 */
public class MultiTenantConfigurationImpl implements MultiTenantConfiguration {
    private final String multiTenantPrefix;
    private final SysConfig sysConfig;
    private final TenantRegistryClientConfiguration tenantRegistryClientConfiguration;

    /**
     * @param sysConfig   -object of {@link SysConfig}
     * @param serviceName -specific service name eg:router or access
     */
    public MultiTenantConfigurationImpl(SysConfig sysConfig, String serviceName) {
        ArgUtils.requireNonBlank(serviceName, "Service name is missing");
        ArgUtils.requireNonNull(sysConfig, "Sysconfig is missing");
        this.sysConfig = sysConfig;
        // The trailing dot lets getters append bare suffixes: serviceName "router" gives the key
        // "router.multiTenant.enabled".
        multiTenantPrefix = serviceName + ".multiTenant.";
        // The nested settings extend this prefix further and are returned as this same instance by
        // every call to the getter below.
        tenantRegistryClientConfiguration = new TenantRegistryClientConfigurationImpl(sysConfig, multiTenantPrefix);
    }

    @Override
    public boolean getEnabled() {
        return sysConfig.getBoolean(multiTenantPrefix + "enabled", false);
    }

    @Override
    public String getCellId() {
        return sysConfig.get(multiTenantPrefix + "cellId", "");
    }

    @Override
    public String getKeyPrefix() {
        // When the key is unset this returns "cells", whereas the cell id falls back to an empty
        // string and the enabled flag to false.
        return sysConfig.get(multiTenantPrefix + "keyPrefix", "cells");
    }

    @Override
    public TenantRegistryClientConfiguration getTenantRegistryClientConfiguration() {
        return tenantRegistryClientConfiguration;
    }
}
