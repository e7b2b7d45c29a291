/*
 * Reads the app id from the host app's manifest meta-data and keeps the FCM token and its state in
 * Prefs. Every getInstance call builds a new store, so all shared state lives in Prefs under
 * "seldanix_token" and "seldanix_token_state".
 */
package com.seldanix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.seldanix.sdk.util.storage.Prefs;

/**
 * The app id from the host app's manifest, and the FCM token with its state.
 */
public final class InstanceIdStore {
    public final Context context;

    private InstanceIdStore(Context context) {
        this.context = context;
    }

    public static InstanceIdStore getInstance(Context context) {
        return new InstanceIdStore(context);
    }

    public String getAppId() {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data at all, which also yields
            // null here.
            Object appId = metaData == null ? null : metaData.get("seldanix_app_id");
            // Any meta-data type is turned into text, so an integer id of 123 comes back as "123".
            return appId == null ? null : String.valueOf(appId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getToken() {
        return Prefs.getInstance(context).getString("seldanix_token", null);
    }

    public void setToken(String token) {
        Prefs.getInstance(context).putString("seldanix_token", token);
    }

    /**
     * Writes through the context passed in, not the one the store holds.
     */
    public void setTokenState(Context context, int state) {
        Prefs.getInstance(context).putInt("seldanix_token_state", state);
    }
}
