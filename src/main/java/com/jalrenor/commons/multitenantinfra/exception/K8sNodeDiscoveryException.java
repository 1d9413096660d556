/*
 * Checked exception that either wraps an underlying failure as its cause or carries only a
 * descriptive message.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class K8sNodeDiscoveryException extends Exception {
    public K8sNodeDiscoveryException(Throwable cause) {
        super(cause);
    }

    public K8sNodeDiscoveryException(String message) {
        super(message);
    }
}
