/*
 * Fetches the current FCM token, blocking the calling thread until it arrives, then stores it with
 * state 1 just as SeldaNixMessagingService.onNewToken does.
 */
package com.seldanix.sdk.handler.support;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.seldanix.sdk.InstanceIdStore;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;

/**
 * Asks FCM for a token and keeps it.
 */
public final class TokenResetter {
    private final Context context;

    public TokenResetter(Context context) {
        this.context = context;
    }

    public void reset() {
        try {
            // Tasks.await throws IllegalStateException on the main thread, so reset must run on a
            // background thread; that exception would also end in the catch below.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            InstanceIdStore store = InstanceIdStore.getInstance(context);
            store.setToken(token);
            store.setTokenState(context, 1);
        } catch (Exception e) {
            // Any failure only logs, and the stored token and state stay as they were.
            Logger.error("Getting a token from FCM failed", new LogFields("error", e.toString()));
        }
    }
}
