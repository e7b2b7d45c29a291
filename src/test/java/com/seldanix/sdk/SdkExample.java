/*
 * Runs the SDK end to end under Robolectric as a demonstration: it sets the app id, gives the
 * service a token and a notification push whose title and text come from system properties, waits
 * for the dispatcher, then prints every posted notification and every message returned by
 * getSentMessages.
 */
package com.seldanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app runs it; the host's part (the app's manifest, FCM's calls) is done here.
 * mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false -Dtitle="Hello" -Dcontent="From the example"
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Puts the app id into the package's manifest meta-data, where a host app would declare
        // it.
        SdkTestSupport.setAppId(context, "1234");

        SeldaNixMessagingService service = Robolectric.buildService(SeldaNixMessagingService.class).create().get();
        // Tasks.await blocks until the token task completes.
        service.onNewToken(Tasks.await(FirebaseMessaging.getInstance().getToken()));
        // Collapse key "1" marks a notification push, as the service tests also show.
        service.onMessageReceived(SdkTestSupport.push("1",
                "title", System.getProperty("title", "Hello"),
                "content", System.getProperty("content", "From the example")));
        // Without this wait the prints could run before the worker has posted the notification.
        SdkTestSupport.awaitDispatcher(context);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (RemoteMessage message : FirebaseMessaging.getInstance().getSentMessages()) {
            System.out.println("Upstream to " + message.getTo() + ", id " + message.getMessageId() + ": " + message.getData());
        }
    }
}
