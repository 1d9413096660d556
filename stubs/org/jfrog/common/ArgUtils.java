package org.jfrog.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's common library: argument checks, written from how this project calls them.
 */
public final class ArgUtils {
    private ArgUtils() {
    }

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireNonBlank(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
