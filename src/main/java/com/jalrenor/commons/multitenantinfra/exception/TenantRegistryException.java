/*
 * Checked exception for tenant registry failures, built from a message, an underlying cause, or
 * both.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {
    public TenantRegistryException(String message) {
        super(message);
    }

    public TenantRegistryException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantRegistryException(Throwable cause) {
        super(cause);
    }
}
