/*
 * The three kinds of tenant event that listeners can register for.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

public enum ListenerType {
    ADDED,
    CHANGED,
    DELETED
}
