/*
 * Pins the lookup order of TenantAwareSysconfig. While a tenant context is set, a key comes from
 * the tenant's own value, then from its shared form, then from the system YAML. Once the context
 * is cleared, only the YAML answers.
 */
package com.jalrenor.commons.multitenantinfra.sysconf;

import static com.jalrenor.commons.multitenantinfra.context.TenantContextServiceTest.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TenantAwareSysconfigTest {

    @Test
    void readsTheTenantKeyThenItsSharedFormThenTheSystemYaml() {
        String yaml = """
                router:
                  port: 8081
                  timeoutSecs: 5
                  database:
                    url: jdbc:system
                """;
        TenantContextService contextService = new TenantContextService();
        // The mock environment is empty so that host variables cannot shadow the YAML values.
        TenantAwareSysconfig sysconfig = new TenantAwareSysconfig.Builder()
                .withSystemYaml(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)))
                .withMockEnvVars(Map.of())
                .withTenantContextService(contextService)
                .build();

        contextService.setTenantContext(tenant("t1", Map.of("router.port", "9000", "shared.database.url", "jdbc:t1")));
        try {
            assertEquals(Optional.of("9000"), sysconfig.get("router.port"));
            assertEquals(9000, sysconfig.getInt("router.port", 0));
            // The tenant has no router.database.url, only shared.database.url, which is the same
            // key with its first segment replaced by "shared".
            assertEquals("jdbc:t1", sysconfig.get("router.database.url", "none"));
            // Neither form exists for the tenant, so the 5 comes from the YAML and not from the
            // default 1.
            assertEquals(5L, sysconfig.getLong("router.timeoutSecs", 1));
        } finally {
            // Clearing in finally keeps a failed assertion from leaving the context set for the
            // checks below.
            contextService.clearTenantContext();
        }
        assertEquals(8081, sysconfig.getInt("router.port", 0));
        assertEquals("jdbc:system", sysconfig.get("router.database.url", "none"));
    }
}
