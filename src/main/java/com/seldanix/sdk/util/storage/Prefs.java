/*
 * Typed getters and setters over a private SharedPreferences file named "seldanix". Each
 * getInstance call builds a new wrapper, but Android returns the same SharedPreferences object for
 * one name within a process, so every wrapper sees one set of values. Writes use apply, which
 * updates memory at once and saves to disk in the background.
 */
package com.seldanix.sdk.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldanix.sdk.notification.JsonBundle;

/**
 * The SDK's shared preferences.
 */
public final class Prefs {
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences("seldanix", Context.MODE_PRIVATE);
    }

    public static Prefs getInstance(Context context) {
        return new Prefs(context);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void saveBundle(String key, JsonBundle bundle) {
        // Stored as the bundle's toString text; to read it back, take getString and pass it to
        // JsonBundle.parse.
        putString(key, bundle.toString());
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
