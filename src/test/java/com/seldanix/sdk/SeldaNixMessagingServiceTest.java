/*
 * Checks how the messaging service handles pushes by collapse key, periodic device-info collection
 * and token storage, all under Robolectric. Each test feeds pushes straight into the service,
 * waits for the dispatcher's worker with awaitDispatcher, and then inspects the outcome:
 * notifications on the shadow NotificationManager, counters in Prefs, or rows in CollectionDb.
 */
package com.seldanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.notification.ObjectList;
import com.seldanix.sdk.util.storage.CollectionDb;
import com.seldanix.sdk.util.storage.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeldaNixMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SeldaNixMessagingService service =
            Robolectric.buildService(SeldaNixMessagingService.class).create().get();

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns null, not an empty list, until the first device-info row exists, because loadAll
     * creates lists only for types it finds.
     */
    private ObjectList deviceInfoRows() {
        return new CollectionDb(context).loadAll().get(CollectionType.DEVICE_INFO.toString());
    }

    @Test
    public void notificationPushIsPosted() throws Exception {
        // Collapse key "1" is a notification push carrying title and content data keys.
        service.onMessageReceived(SdkTestSupport.push("1", "title", "Hello", "content", "From FCM"));
        SdkTestSupport.awaitDispatcher(context);

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("From FCM", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unknownCollapseKeyIsCountedAndNotShown() throws Exception {
        service.onMessageReceived(SdkTestSupport.push("9", "title", "Hello"));
        // A null collapse key counts as bad just like an unknown one, so both pushes add to the
        // same counter.
        service.onMessageReceived(SdkTestSupport.push(null, "title", "Hello"));
        SdkTestSupport.awaitDispatcher(context);

        assertEquals(0, posted().size());
        assertEquals(2, Prefs.getInstance(context).getInt("$stats_bad_recv_messages", 0));
    }

    @Test
    public void deviceInfoPushStoresTheCollectedFacts() throws Exception {
        // Collapse key "2" asks for device info: the facts are stored as a collection row and
        // nothing is posted.
        service.onMessageReceived(SdkTestSupport.push("2"));
        SdkTestSupport.awaitDispatcher(context);

        ObjectList rows = deviceInfoRows();
        assertEquals(1, rows.size());
        JsonBundle facts = rows.getBundle(0);
        assertEquals(Build.VERSION.RELEASE, facts.getString("os_version", null));
        assertEquals(Build.MODEL, facts.getString("model", null));
        assertEquals(0, posted().size());
    }

    @Test
    public void scheduledCollectionRunsEveryPeriodUntilCancelled() throws Exception {
        // A 50 ms period keeps the test short; the loop below allows up to 10 seconds for two
        // collections.
        CollectionScheduler.getInstance().schedule(context, CollectionType.DEVICE_INFO, 50);
        long end = System.currentTimeMillis() + 10000;
        while (deviceInfoRows() == null || deviceInfoRows().size() < 2) {
            assertTrue("collected twice", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The sleep and dispatcher wait let a collection already in flight at cancel time finish
        // before counting, so it is not mistaken for a run after cancellation.
        CollectionScheduler.getInstance().cancel(context, CollectionType.DEVICE_INFO);
        Thread.sleep(60);
        SdkTestSupport.awaitDispatcher(context);
        int collected = deviceInfoRows().size();

        // 300 ms is six periods, so a schedule that survived cancel would have added rows by now.
        Thread.sleep(300);
        SdkTestSupport.awaitDispatcher(context);
        assertEquals(collected, deviceInfoRows().size());
    }

    @Test
    public void newTokenIsKept() {
        // Robolectric gives each test a fresh application, so no token exists before onNewToken.
        assertNull(InstanceIdStore.getInstance(context).getToken());
        service.onNewToken("token-1");
        assertEquals("token-1", InstanceIdStore.getInstance(context).getToken());
    }
}
