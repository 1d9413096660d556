/*
 * Reads the tenant id from a fixed header of an incoming HTTP request, giving an empty Optional
 * when the header is absent.
 */
package com.jalrenor.commons.multitenantinfra.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TenantUtils {

    private static final String TENANT_ID_HEADER_NAME = "X-JFrog-Tenant-Id";

    public static Optional<String> getTenantIdFromRequest(HttpServletRequest request) {
        String tenantId = request.getHeader(TENANT_ID_HEADER_NAME);
        return Optional.ofNullable(tenantId);
    }
}
