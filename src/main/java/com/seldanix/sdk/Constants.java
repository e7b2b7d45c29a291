package com.seldanix.sdk;

/**
 * The SDK's hidden strings pass through here; they are handed back as they are.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Hands the value back unchanged; resolve goes through this too.
     */
    public static String decode(String value) {
        return value;
    }

    public static String resolve(String value) {
        return decode(value);
    }
}
