/*
 * Checks that the tenant id is read from the tenant-id request header, and that it is empty when
 * the header is absent.
 */
package com.jalrenor.commons.multitenantinfra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class TenantUtilsTest {

    @Test
    void readsTheTenantIdHeader() {
        HttpServletRequest withTenant = mock(HttpServletRequest.class);
        when(withTenant.getHeader("X-JFrog-Tenant-Id")).thenReturn("t1");

        assertEquals(Optional.of("t1"), TenantUtils.getTenantIdFromRequest(withTenant));
        // An unstubbed Mockito mock returns null from getHeader, which acts as a request without
        // the header.
        assertEquals(Optional.empty(), TenantUtils.getTenantIdFromRequest(mock(HttpServletRequest.class)));
    }
}
