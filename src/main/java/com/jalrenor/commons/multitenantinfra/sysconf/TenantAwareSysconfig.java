/*
 * Resolves configuration values per tenant. get first looks in the additional properties of the
 * current tenant context, if one is present, and otherwise falls back to the inherited SysConfig
 * lookup. Instances are built only through the nested Builder, whose setters collect the
 * constructor arguments and pass them unchanged to build. A tenant context service must therefore
 * be set before any get call.
 */
package com.jalrenor.commons.multitenantinfra.sysconf;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

public class TenantAwareSysconfig extends SysConfig {

    private final TenantContextService tenantContextService;

    private TenantAwareSysconfig(String homeDirPath,
                                 InputStream sysYamlStream,
                                 Map<String, String> userDefaults,
                                 Map<String, String> testEnvVars,
                                 TenantContextService tenantContextService) {
        super(homeDirPath, sysYamlStream, userDefaults, testEnvVars);
        this.tenantContextService = tenantContextService;
    }

    @Override
    public Optional<String> get(@NonNull String key) {
        // If a tenant context exists but neither the key nor its shared form is in its properties,
        // the mapped Optional is empty and or falls through to the base lookup. A tenant value
        // therefore overrides system configuration.
        return tenantContextService.getOptionalTenantContext().map(TenantContext::getAdditionalProperties)
                .map(props -> getKeyFromTenantContextProps(key, props))
                .or(() -> super.get(key));
    }

    // Looks up the key in the tenant properties, falling back to its shared form
    private String getKeyFromTenantContextProps(String key, Map<String, String> props) {
        String value = props.get(key);
        // Only a null from the exact key triggers the shared-key lookup; if that is null too, the
        // caller's Optional becomes empty.
        return value != null ? value : props.get(toSharedKey(key));
    }

    public static class Builder {
        private String homeDir;
        private InputStream sysYamlStream;
        private Map<String, String> defaults;
        private Map<String, String> testEnvVars;
        private TenantContextService tenantContextService;

        public TenantAwareSysconfig build() {
            return new TenantAwareSysconfig(homeDir, sysYamlStream, defaults, testEnvVars, tenantContextService);
        }

        public Builder withHome(String jfrogProductHome) {
            this.homeDir = jfrogProductHome;
            return this;
        }

        public Builder withSystemYaml(InputStream is) {
            this.sysYamlStream = is;
            return this;
        }

        public Builder withSystemYaml(File systemYamlFile) {
            // A missing file is skipped without error, leaving any stream set earlier in place.
            // The catch only fires if the file disappears between this check and the open.
            if (systemYamlFile.exists()) {
                try {
                    // The opened stream is handed on to SysConfig and is not closed in this class.
                    withSystemYaml(new FileInputStream(systemYamlFile));
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return this;
        }

        public Builder withDefaults(Map<String, String> defaults) {
            this.defaults = defaults;
            return this;
        }

        public Builder withMockEnvVars(Map<String, String> envVars) {
            this.testEnvVars = envVars;
            return this;
        }

        public Builder withTenantContextService(TenantContextService tenantContextService) {
            this.tenantContextService = tenantContextService;
            return this;
        }
    }
}
