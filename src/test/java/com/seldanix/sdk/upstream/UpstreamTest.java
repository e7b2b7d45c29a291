/*
 * Robolectric tests for the upstream path. SendManager either sends a pack at once or saves it in
 * a collection that a later flush sends. Sent messages land in the Firebase stub's list, where the
 * tests read them. Failed sends become alarms that go through TaskDispatcherService. The messaging
 * service's callbacks drop acknowledged messages from UpstreamStore, or reschedule them.
 */
package com.seldanix.sdk.upstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.SdkTestSupport;
import com.seldanix.sdk.SeldaNixMessagingService;
import com.seldanix.sdk.dispatch.TaskDispatcher;
import com.seldanix.sdk.dispatch.TaskDispatcherService;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.task.tasks.UpstreamRetryTask;
import com.seldanix.sdk.util.storage.CollectionDb;
import com.seldanix.sdk.util.storage.Prefs;
import com.seldanix.sdk.util.storage.UpstreamStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpstreamTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the live list of a process-wide singleton, so messages from earlier tests stay in it
     * unless it is cleared.
     */
    private final List<RemoteMessage> sent = FirebaseMessaging.getInstance().getSentMessages();
    private final SendManager sendManager = SendManager.getInstance(context);

    @Before
    public void clearSent() {
        // Every count of sent messages below assumes the list starts each test empty.
        sent.clear();
    }

    private static JsonBundle pack(String key, String value) {
        JsonBundle pack = new JsonBundle();
        pack.put(key, value);
        return pack;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next alarm as Android would: its intent goes to the dispatcher's service. */
    private void fireNextAlarm() throws InterruptedException {
        // The saved intent of the alarm's PendingIntent is what Android would deliver when the
        // alarm fires.
        Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(TaskDispatcherService.class, intent).create().startCommand(0, 1);
        // Waits on the dispatcher so the caller checks what was sent only after the task has had
        // its turn.
        SdkTestSupport.awaitDispatcher(context);
    }

    @Test
    public void packThatSendsAtOnceReachesFcmAndIsStored() {
        SdkTestSupport.setAppId(context, "1234");
        // Marking the collection as immediate makes enqueuePack send at once, with no flush
        // needed.
        sendManager.setSendImmediate("notification_click", true);
        sendManager.enqueuePack("notification_click", pack("clicked", "yes"));

        assertEquals(1, sent.size());
        RemoteMessage message = sent.get(0);
        // The destination is the app id followed by @gcm.googleapis.com.
        assertEquals("1234@gcm.googleapis.com", message.getTo());
        assertTrue(message.getData().get("notification_click").contains("\"clicked\":\"yes\""));
        // The sent message is also kept in UpstreamStore under its message id, which the ack and
        // error callbacks later look up.
        assertNotNull(UpstreamStore.getInstance(context).load(message.getMessageId()));
    }

    @Test
    public void storedPacksAreFlushedInOneMessage() {
        SdkTestSupport.setAppId(context, "1234");
        sendManager.enqueuePack("opened", pack("screen", "home"));
        sendManager.enqueueString("opened", "plain text");
        assertEquals(0, sent.size());
        // Both entries wait under the one collection key, and nothing is sent until a flush.
        assertEquals(2, new CollectionDb(context).loadAll().get("opened").size());

        sendManager.flushCollections(true);

        assertEquals(1, sent.size());
        // The flush joins the collection into one JSON array in enqueue order: the pack becomes an
        // object and the plain string stays a JSON string.
        assertEquals("[{\"screen\":\"home\"},\"plain text\"]", sent.get(0).getData().get("opened"));
        assertTrue(new CollectionDb(context).loadAll().isEmpty());
        // After the flush, the stored total-size counter reads 0, not the -1 default.
        assertEquals(0, Prefs.getInstance(context).getInt("_$_sch_total_size", -1));
    }

    @Test
    public void unforcedFlushSendsFullChunksAndKeepsTheRest() {
        SdkTestSupport.setAppId(context, "1234");
        StringBuilder big = new StringBuilder();
        // Appending 10 characters 300 times stops at exactly 3000.
        while (big.length() < 3000) {
            big.append("0123456789");
        }
        // saving a pack that fills the collection flushes it: the full chunk is sent
        sendManager.enqueueString("log", big.toString());
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getData().get("log").contains(big));

        sendManager.enqueueString("log", "tail");
        // An unforced flush sends only full chunks, so "tail" is neither sent nor removed.
        sendManager.flushCollections(false);

        assertEquals(1, sent.size());
        assertEquals("tail", new CollectionDb(context).loadAll().get("log").getString(0));
    }

    @Test
    public void failedSendIsRetriedByItsAlarm() throws Exception {
        // No app id is set yet, so nothing reaches FCM, and exactly one retry alarm is scheduled
        // instead.
        new UpstreamSender(context).send(pack("event", "install"));
        assertEquals(0, sent.size());
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The app id is set before the alarm fires, so the retry can address the message.
        SdkTestSupport.setAppId(context, "1234");
        fireNextAlarm();

        assertEquals(1, sent.size());
        assertEquals("install", sent.get(0).getData().get("event"));
    }

    @Test
    public void acknowledgedMessageIsDropped() {
        UpstreamStore.getInstance(context).store(pack("event", "open"), "m1");
        // Acknowledging a stored id removes it and raises the acked-messages counter from 0 to 1.
        Robolectric.buildService(SeldaNixMessagingService.class).create().get().onMessageSent("m1");

        assertFalse(UpstreamStore.getInstance(context).contains("m1"));
        assertEquals(1, Prefs.getInstance(context).getInt("$stats_acked_messages", 0));
    }

    @Test
    public void unavailableServiceReschedulesUnderANewId() throws Exception {
        UpstreamStore.getInstance(context).store(pack("event", "open"), "m2");
        Robolectric.buildService(SeldaNixMessagingService.class).create().get()
                .onSendError("m2", new Exception("SERVICE_NOT_AVAILABLE"));

        // After SERVICE_NOT_AVAILABLE the old id is no longer stored. The resend from the alarm
        // still carries the same data, under a new id.
        assertNull(UpstreamStore.getInstance(context).load("m2"));
        SdkTestSupport.setAppId(context, "1234");
        fireNextAlarm();
        assertEquals(1, sent.size());
        assertEquals("open", sent.get(0).getData().get("event"));
    }

    @Test
    public void otherSendErrorsKeepTheMessage() {
        UpstreamStore.getInstance(context).store(pack("event", "open"), "m3");
        // An error other than SERVICE_NOT_AVAILABLE leaves the message stored and schedules no
        // alarm.
        new UpstreamHandler(context).onSendError("m3", "InvalidParameters");

        assertTrue(UpstreamStore.getInstance(context).contains("m3"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmOfTheSameTaskAndDataIsReplaced() {
        TaskDispatcher dispatcher = TaskDispatcher.getInstance(context);
        dispatcher.schedule(UpstreamRetryTask.class, pack("event", "a"), null);
        // Scheduling the same task class with equal data replaces the pending alarm, so the count
        // stays at 1.
        dispatcher.schedule(UpstreamRetryTask.class, pack("event", "a"), null);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Different data counts as a separate alarm, giving 2.
        dispatcher.schedule(UpstreamRetryTask.class, pack("event", "b"), null);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void storeKeepsTheNewestHundred() {
        UpstreamStore store = UpstreamStore.getInstance(context);
        for (int i = 0; i < 105; i++) {
            store.store(pack("n", String.valueOf(i)), "id" + i);
        }
        // Trimming 105 entries down to the newest 100 drops id0 through id4, so id5 is the oldest
        // one kept.
        store.trim();
        assertFalse(store.contains("id4"));
        assertTrue(store.contains("id5"));
        assertEquals("104", store.load("id104").getString("n", null));
    }
}
