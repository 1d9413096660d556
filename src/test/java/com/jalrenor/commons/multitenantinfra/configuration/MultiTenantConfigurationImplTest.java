/*
 * Checks that MultiTenantConfigurationImpl reads multi-tenant settings from the section named
 * after the service and lets an environment entry set a value missing from the YAML. It also
 * checks that unset client fields take defaults and that bad constructor input is rejected.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.sysconf.SysConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MultiTenantConfigurationImplTest {

    @Test
    void readsServiceSettingsFromSystemYamlWithDefaults() {
        String yaml = """
                router:
                  multiTenant:
                    enabled: true
                    cellId: cell1
                    tenantRegistryClient:
                      endpoints: [http://etcd-1:2379, http://etcd-2:2379]
                      requestTimeoutSecs: 7
                      username: admin
                """;
        // keyPrefix is absent from the YAML, so the value asserted below can only come from this
        // map entry, whose name is the upper-case, underscore form of
        // router.multiTenant.keyPrefix.
        SysConfig sysConfig = new SysConfig(null, new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)),
                null, Map.of("ROUTER_MULTITENANT_KEYPREFIX", "tenants-registry"));
        MultiTenantConfiguration config = new MultiTenantConfigurationImpl(sysConfig, "router");

        assertTrue(config.getEnabled());
        assertEquals("cell1", config.getCellId());
        assertEquals("tenants-registry", config.getKeyPrefix());
        TenantRegistryClientConfiguration client = config.getTenantRegistryClientConfiguration();
        assertEquals(List.of("http://etcd-1:2379", "http://etcd-2:2379"), client.getEndpoints());
        // Only requestTimeoutSecs and username are set in the YAML. The other fields below show
        // defaults: a 10 s dial timeout, a 6 hour (21600 s) cache expiry, no inbound size limit,
        // wait-for-ready on, no SSL context and an empty password.
        assertEquals(7, client.getRequestTimeoutSecs());
        assertEquals(10, client.getDialTimeoutSecs());
        assertEquals(6 * 3600, client.getCacheExpirationSecs());
        assertEquals(Integer.MAX_VALUE, client.getMaxInboundMessageSize());
        assertTrue(client.getWaitForReady());
        assertFalse(client.getRequireSslContext());
        assertEquals("admin", client.getUsername());
        assertEquals("", client.getPassword());
    }

    @Test
    void defaultsToDisabledWithNoEndpoints() {
        // With no YAML, no settings and no environment, the configuration is disabled, with an
        // empty cell id, the cells prefix and no endpoints.
        MultiTenantConfiguration config = new MultiTenantConfigurationImpl(new SysConfig(null, null, null, Map.of()), "access");

        assertFalse(config.getEnabled());
        assertEquals("", config.getCellId());
        assertEquals("cells", config.getKeyPrefix());
        assertEquals(List.of(), config.getTenantRegistryClientConfiguration().getEndpoints());
    }

    @Test
    void refusesBlankServiceNameOrMissingSysConfig() {
        SysConfig sysConfig = new SysConfig(null, null, null, Map.of());
        // A name of one space counts as blank and is refused, as is a null SysConfig, both with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MultiTenantConfigurationImpl(sysConfig, " "));
        assertThrows(IllegalArgumentException.class, () -> new MultiTenantConfigurationImpl(null, "router"));
    }
}
