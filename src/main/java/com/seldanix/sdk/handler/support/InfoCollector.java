package com.seldanix.sdk.handler.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;

/**
 * A few facts about the device and the app.
 */
public final class InfoCollector {
    private final Context context;

    public InfoCollector(Context context) {
        this.context = context;
    }

    public HashMap<String, String> collect() {
        // Every value is a string: os_version, model and, when readable, app_version.
        HashMap<String, String> info = new HashMap<>();
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        try {
            // versionName can be null; it is stored as null.
            info.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // the app version is left out when it can't be read
        }
        return info;
    }
}
