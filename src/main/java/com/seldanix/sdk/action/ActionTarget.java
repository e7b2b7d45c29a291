package com.seldanix.sdk.action;

import java.util.Locale;

/**
 * What a click on a notification or one of its buttons does.
 */
public enum ActionTarget {
    APP,
    DISMISS;

    /**
     * The lowercase name, so DISMISS gives "dismiss". Locale.US keeps the result the same under
     * locales whose lowercasing of "I" differs.
     */
    public String toKey() {
        return name().toLowerCase(Locale.US);
    }

    /**
     * The target of that key; APP when the key is missing or unknown.
     */
    public static ActionTarget fromKey(String key) {
        // The match is exact and case-sensitive, so "Dismiss" falls back to APP.
        for (ActionTarget target : values()) {
            if (target.toKey().equals(key)) {
                return target;
            }
        }
        return APP;
    }
}
