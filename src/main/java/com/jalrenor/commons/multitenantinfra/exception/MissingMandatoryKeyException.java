/*
 * Specialises TenantRegistryException with a single message-only constructor, so instances never
 * carry a wrapped cause.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class MissingMandatoryKeyException extends TenantRegistryException {
    public MissingMandatoryKeyException(String message) {
        super(message);
    }
}
