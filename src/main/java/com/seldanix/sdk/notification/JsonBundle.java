/*
 * An ordered string-keyed map with typed getters, written out to org.json by walking nested
 * bundles, maps and collections, and parsed back into JsonBundle and ObjectList. Getters with a
 * default fall back to it on a wrong type; getLong throws instead. Keys keep insertion order, so
 * toString lists them as they were put.
 */
package com.seldanix.sdk.notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An ordered map of values that can be written as JSON and read back.
 */
public class JsonBundle {
    /**
     * LinkedHashMap keeps insertion order, so the JSON output follows put order.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Null values are kept and are written out as JSON null.
     */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * A live view: removing a key from it removes the entry.
     */
    public Set<String> keySet() {
        return values.keySet();
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        // No conversion: a number under the key gives the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key or non-numeric text falls back, since NumberFormatException is an
            // IllegalArgumentException; "12.5" gives the default.
            return getNumber(key).intValue();
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * @throws IllegalArgumentException when the key is absent or its value is not a number
     */
    public long getLong(String key) {
        return getNumber(key).longValue();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Exact lowercase only; "TRUE" gives the default.
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public ObjectList getList(String key) {
        Object value = values.get(key);
        // JSON array text under the key is not parsed here and gives null.
        return value instanceof ObjectList ? (ObjectList) value : null;
    }

    private Number getNumber(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            // Only whole-number text parses; "12.5" throws NumberFormatException.
            return Long.valueOf((String) value);
        }
        throw new IllegalArgumentException("No number under " + key);
    }

    public JSONObject toJson() {
        // The cast holds because a bundle always unwraps to its map, which becomes a JSONObject.
        return (JSONObject) toJsonValue(this);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    static Object toJsonValue(Object value) {
        if (value instanceof JsonBundle) {
            // Unwrapped to its map so the Map branch below handles it.
            value = ((JsonBundle) value).values;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf; a JSONException from put, as for a NaN
                    // value, is rethrown as IllegalArgumentException.
                    json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.put(toJsonValue(item));
            }
            return json;
        }
        // Other values are passed on as they are; null becomes JSONObject.NULL so the key stays in
        // the output.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Reads JSON text back: an object as a JsonBundle, an array as an ObjectList, any other text as it is.
     */
    public static Object parse(String text) {
        try {
            Object json = new JSONTokener(text).nextValue();
            // Only objects and arrays are converted: "42" comes back as the string "42", while
            // {"a":1} becomes a bundle holding a 1.
            return json instanceof JSONObject || json instanceof JSONArray ? fromJsonValue(json) : text;
        } catch (JSONException e) {
            // Malformed JSON also comes back as the same text, so callers must check the returned
            // type.
            return text;
        }
    }

    private static Object fromJsonValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JsonBundle bundle = new JsonBundle();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Recursive, so nested objects and arrays become bundles and lists too.
                bundle.put(key, fromJsonValue(object.get(key)));
            }
            return bundle;
        }
        if (json instanceof JSONArray) {
            ObjectList list = new ObjectList();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, matching how toJsonValue writes null.
        return json == JSONObject.NULL ? null : json;
    }
}
