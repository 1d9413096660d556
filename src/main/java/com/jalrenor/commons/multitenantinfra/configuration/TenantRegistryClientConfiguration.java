/*
 * Read-only contract for a tenant-registry client: endpoints, timeouts, retry and keepalive spans,
 * message-size limit, TLS flags, certificate material, namespace and credentials. It declares
 * getters only, with no way to change values.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import java.util.List;

/**
 * Interface to define Tenant Registry Configuration.
 */
public interface TenantRegistryClientConfiguration {
    List<String> getEndpoints();

    long getDialTimeoutSecs();

    long getRequestTimeoutSecs();

    long getCacheExpirationSecs();

    long getRetryMaxDuration();

    long getKeepaliveTime();

    long getKeepaliveTimeout();

    int getMaxInboundMessageSize();

    boolean getRequireSslContext();

    boolean getWaitForReady();

    String getNamespace();

    String getCaCert();

    String getClientCertKey();

    String getClientCert();

    String getUsername();

    String getPassword();
}
