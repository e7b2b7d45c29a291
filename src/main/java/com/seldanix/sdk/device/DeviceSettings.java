/*
 * Reads the device's Android ID from secure settings and the type name of the active network.
 */
package com.seldanix.sdk.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public final class DeviceSettings {
    private final Context context;

    public DeviceSettings(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        // Read on each call, not cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The type of the active network ("WIFI", "MOBILE", ...), "NONE" when there is none.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which becomes "NONE" below.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network == null ? "NONE" : network.getTypeName();
    }
}
