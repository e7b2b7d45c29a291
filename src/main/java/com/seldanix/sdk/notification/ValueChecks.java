/*
 * Treats a null string and a zero-length string alike as empty.
 */
package com.seldanix.sdk.notification;

public final class ValueChecks {
    private ValueChecks() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
