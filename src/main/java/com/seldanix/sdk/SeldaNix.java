/*
 * Hands out FCM's messaging instance only when the manifest carries an app id, and throws
 * ServiceException naming the package otherwise.
 */
package com.seldanix.sdk;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seldanix.sdk.notification.ValueChecks;

public final class SeldaNix {
    private SeldaNix() {
    }

    /**
     * FCM, once the app has an app id to send to.
     */
    public static FirebaseMessaging getMessaging(Context context, InstanceIdStore store) throws ServiceException {
        if (ValueChecks.isEmpty(store.getAppId())) {
            throw new ServiceException("No seldanix_app_id in the manifest of " + context.getPackageName());
        }
        return FirebaseMessaging.getInstance();
    }
}
