/*
 * Serves tenant-registry client settings from SysConfig under the parent prefix plus
 * "tenantRegistryClient.". Each getter reads its key on every call and falls back to a fixed
 * default. Time defaults are whole seconds, string settings default to an empty string rather than
 * null, and the endpoint list is parsed from a single comma-separated value.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Implementation of {@link TenantRegistryClientConfiguration}
 */
public class TenantRegistryClientConfigurationImpl implements TenantRegistryClientConfiguration {

    /**
     * For the parent prefix "router.multiTenant." this becomes
     * "router.multiTenant.tenantRegistryClient.".
     */
    private final String tenantRegistryClientPrefix;
    /**
     * Duration only states the spans readably; toSeconds turns them into plain counts of 10, 30,
     * 21600, 5, 3600 and 60.
     */
    private static final long DEFAULT_DIAL_TIMEOUT_SEC = Duration.ofSeconds(10).toSeconds();
    private static final long DEFAULT_REQUEST_TIMEOUT_SEC = Duration.ofSeconds(30).toSeconds();
    private static final long DEFAULT_CACHE_EXPIRATION_SECS = Duration.ofHours(6).toSeconds();
    private static final long DEFAULT_RETRY_MAX_CONNECTION_SECS = Duration.ofSeconds(5).toSeconds();
    private static final long DEFAULT_KEEPALIVE_TIME_SECS = Duration.ofHours(1).toSeconds();
    private static final long DEFAULT_KEEPALIVE_TIMEOUT_SECS = Duration.ofMinutes(1).toSeconds();

    private final SysConfig sysConfig;

    public TenantRegistryClientConfigurationImpl(SysConfig sysConfig, String multiTenantPrefix) {
        this.sysConfig = sysConfig;
        tenantRegistryClientPrefix = multiTenantPrefix + "tenantRegistryClient.";
    }

    @Override
    public List<String> getEndpoints() {
        // The one-argument get yields an Optional, so both an absent key and an empty value end in
        // an unmodifiable empty list.
        Optional<String> optionalEndpoints = sysConfig.get(tenantRegistryClientPrefix + "endpoints");
        if (optionalEndpoints.isEmpty() || optionalEndpoints.get().length() == 0) {
            return List.of();
        } else {
            // Square brackets are stripped so list-style values also parse: "[a:1, b:2]" becomes
            // "a:1, b:2", which is then split on commas and trimmed to ["a:1", "b:2"].
            // Stream.toList also returns an unmodifiable list.
            String endpoints = optionalEndpoints.get().replaceAll("[\\[\\]]", "");
            return Arrays.stream(endpoints.split(",")).map(String::trim).toList();
        }
    }


    @Override
    public long getDialTimeoutSecs() {
        return sysConfig.getLong(tenantRegistryClientPrefix + "dialTimeoutSecs",
                TenantRegistryClientConfigurationImpl.DEFAULT_DIAL_TIMEOUT_SEC);
    }

    @Override
    public long getRequestTimeoutSecs() {
        return sysConfig.getLong(tenantRegistryClientPrefix + "requestTimeoutSecs",
                TenantRegistryClientConfigurationImpl.DEFAULT_REQUEST_TIMEOUT_SEC);
    }

    @Override
    public long getCacheExpirationSecs() {
        return sysConfig.getLong(tenantRegistryClientPrefix + "cacheExpirationSecs",
                TenantRegistryClientConfigurationImpl.DEFAULT_CACHE_EXPIRATION_SECS);
    }

    @Override
    public long getRetryMaxDuration() {
        // The key name carries no unit, but the default of 5 comes from a seconds constant.
        return sysConfig.getLong(tenantRegistryClientPrefix + "retryMaxDuration",
                TenantRegistryClientConfigurationImpl.DEFAULT_RETRY_MAX_CONNECTION_SECS);
    }

    @Override
    public long getKeepaliveTime() {
        // As with retryMaxDuration, the keepalive keys carry no unit suffix, while their defaults
        // of 3600 and 60 are seconds.
        return sysConfig.getLong(tenantRegistryClientPrefix + "keepaliveTime",
                TenantRegistryClientConfigurationImpl.DEFAULT_KEEPALIVE_TIME_SECS);
    }

    @Override
    public long getKeepaliveTimeout() {
        return sysConfig.getLong(tenantRegistryClientPrefix + "keepaliveTimeout",
                TenantRegistryClientConfigurationImpl.DEFAULT_KEEPALIVE_TIMEOUT_SECS);
    }

    @Override
    public int getMaxInboundMessageSize() {
        return sysConfig.getInt(tenantRegistryClientPrefix + "maxInboundMessageSize", Integer.MAX_VALUE);
    }

    @Override
    public boolean getRequireSslContext() {
        // When unset, TLS is not required, while waitForReady below defaults to true.
        return sysConfig.getBoolean(tenantRegistryClientPrefix + "requireSslContext", false);
    }

    @Override
    public boolean getWaitForReady() {
        return sysConfig.getBoolean(tenantRegistryClientPrefix + "waitForReady", true);
    }

    @Override
    public String getNamespace() {
        return sysConfig.get(tenantRegistryClientPrefix + "namespace", "");

    }

    @Override
    public String getCaCert() {
        // Certificate, key and credential settings come back as empty strings when unset, so
        // callers test for emptiness rather than for null.
        return sysConfig.get(tenantRegistryClientPrefix + "caCert", "");
    }

    @Override
    public String getClientCertKey() {
        return sysConfig.get(tenantRegistryClientPrefix + "clientCertKey", "");
    }

    @Override
    public String getClientCert() {
        return sysConfig.get(tenantRegistryClientPrefix + "clientCert", "");
    }

    @Override
    public String getUsername() {
        return sysConfig.get(tenantRegistryClientPrefix + "username", "");
    }

    @Override
    public String getPassword() {
        return sysConfig.get(tenantRegistryClientPrefix + "password", "");
    }
}
