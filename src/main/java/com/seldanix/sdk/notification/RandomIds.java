/*
 * Produces random values from one shared SecureRandom: non-negative ints below Integer.MAX_VALUE,
 * and strings of letters and digits.
 */
package com.seldanix.sdk.notification;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomIds {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new SecureRandom();

    private RandomIds() {
    }

    public static int next() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    public static String generate(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from 62 letters and digits; a length of 0 gives
            // an empty string.
            id.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return id.toString();
    }
}
