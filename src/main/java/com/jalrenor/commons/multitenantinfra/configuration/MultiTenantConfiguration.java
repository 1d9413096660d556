package com.jalrenor.commons.multitenantinfra.configuration;

/**
 * To define multi-tenant configuration
 */
public interface MultiTenantConfiguration {

    /**
     * To define multi tenant as Enabled or not.
     *
     * @return true if enabled else false
     */
    boolean getEnabled();

    /**
     * To get CellId
     *
     * @return CellId
     */
    String getCellId();

    /**
     * To get KeyPrefix
     *
     * @return KeyPrefix
     */
    String getKeyPrefix();

    /**
     * To get TenantRegistryClientConfiguration.
     *
     * @return TenantRegistryClientConfiguration
     */
    TenantRegistryClientConfiguration getTenantRegistryClientConfiguration();
}
