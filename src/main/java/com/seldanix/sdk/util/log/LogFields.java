/*
 * Formats alternating keys and values as key=value pairs joined by commas, for appending to log
 * messages.
 */
package com.seldanix.sdk.util.log;

/**
 * Key and value pairs that go with a log line.
 */
public final class LogFields {
    private final String[] keyValues;

    public LogFields(String... keyValues) {
        this.keyValues = keyValues;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // A trailing key without a value is dropped; for example ("a","1","b") gives a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            text.append(i == 0 ? "" : ", ").append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        return text.toString();
    }
}
