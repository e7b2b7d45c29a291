/*
 * Converts a JsonBundle into the string-to-string map an FCM message carries. Strings and booleans
 * go as their text, nested bundles and lists as JSON text, numbers in JSON number form, and
 * anything else fails with BundleException.
 */
package com.seldanix.sdk.notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a JsonBundle into the string data an FCM message carries.
 */
public final class BundleConverter {
    private BundleConverter() {
    }

    public static Map<String, String> toMap(JsonBundle bundle) throws BundleException {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Nested bundles and collections become JSONObject and JSONArray here, and null
            // becomes JSONObject.NULL, which matches none of the branches below, so a null value
            // throws BundleException.
            Object value = JsonBundle.toJsonValue(bundle.get(key));
            try {
                if (value instanceof String || value instanceof Boolean
                        || value instanceof JSONObject || value instanceof JSONArray) {
                    map.put(key, value.toString());
                } else if (value instanceof Number) {
                    // numberToString drops a zero fraction, so 3.0 becomes "3"; NaN or an infinite
                    // value throws JSONException, caught below.
                    map.put(key, JSONObject.numberToString((Number) value));
                } else {
                    throw new BundleException("The value of " + key + " can't be sent as text: " + value);
                }
            } catch (JSONException e) {
                throw new BundleException("The value of " + key + " can't be sent as text: " + e.getMessage());
            }
        }
        return map;
    }
}
