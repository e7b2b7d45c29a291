package com.seldanix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.dispatch.Task;
import com.seldanix.sdk.dispatch.TaskDispatcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the host does for the tests and the example: the app's manifest, FCM's pushes, waiting for the worker.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static void setAppId(Context context, String appId) {
        Bundle metaData = new Bundle();
        metaData.putString("seldanix_app_id", appId);
        // Writes the meta-data into Robolectric's package info, where the application's manifest
        // meta-data is read from.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** A push as FCM hands it over: collapse key, then data keys and values. */
    public static RemoteMessage push(String collapseKey, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234");
        // A null collapse key is stored as null; the service counts such a push as a bad message.
        bundle.putString("collapse_key", collapseKey);
        // Pairs are read two at a time; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Waits until the dispatcher's worker has run every task handed to it so far. */
    public static void awaitDispatcher(Context context) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // This waits for earlier tasks only if the worker runs tasks in the order they were
        // scheduled.
        TaskDispatcher.getInstance(context).schedule(new Task() {
            @Override
            public void run(Context context) {
                done.countDown();
            }
        });
        // Fails after ten seconds rather than hanging when the worker never gets to the marker.
        assertTrue("dispatcher idle", done.await(10, TimeUnit.SECONDS));
    }
}
