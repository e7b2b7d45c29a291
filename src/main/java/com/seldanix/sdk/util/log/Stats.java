/*
 * Keeps named counters in the SDK preferences; the lock stops two concurrent increments from
 * reading the same old count.
 */
package com.seldanix.sdk.util.log;

import android.content.Context;

import com.seldanix.sdk.util.storage.Prefs;

public final class Stats {
    private Stats() {
    }

    public static synchronized void increment(Context context, String name) {
        Prefs prefs = Prefs.getInstance(context);
        prefs.putInt(name, prefs.getInt(name, 0) + 1);
    }
}
