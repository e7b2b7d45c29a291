/*
 * Exercises the Native and Compat notification builders on the same payloads and checks that they
 * agree on title, text, big text, buttons, small icon and big-picture style. A local HTTP server
 * on a free loopback port serves a 4x4 PNG at /image.png, so image downloads are real network
 * reads; any other path has no handler, so the download fails and build throws
 * ImageDownloadException. The last test follows a button's PendingIntent into
 * TaskDispatcherService and checks that the click is stored as a notification_click collection
 * row.
 */
package com.seldanix.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.seldanix.sdk.R;
import com.seldanix.sdk.SdkTestSupport;
import com.seldanix.sdk.dispatch.TaskDispatcherService;
import com.seldanix.sdk.exception.notification.ImageDownloadException;
import com.seldanix.sdk.message.downstream.NotificationPayload;
import com.seldanix.sdk.message.received.ReceivedMessage;
import com.seldanix.sdk.util.storage.CollectionDb;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuildersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void serveImage() throws IOException {
        // Encoding a real bitmap gives bytes that BitmapFactory can decode back.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] image = png.toByteArray();
        // Port 0 lets the system pick a free port; baseUrl reads the chosen one back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The exact length header lets the client read the whole body, and closing the
                // body completes the exchange.
                exchange.sendResponseHeaders(200, image.length);
                OutputStream body = exchange.getResponseBody();
                body.write(image);
                body.close();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing the port between tests.
        server.stop(0);
    }

    /**
     * Each payload starts as a sale notification with two buttons, Open targeting the app and
     * Later dismissing; pairs passed in add or override data keys.
     */
    private NotificationPayload payload(String... keyValues) {
        JsonBundle data = new JsonBundle();
        data.put("title", "Sale");
        data.put("content", "Half price today");
        // Buttons arrive as a JSON string, the way FCM data values do, and the factory turns them
        // into payload actions.
        data.put("buttons", "[{\"label\":\"Open\",\"target\":\"app\"},{\"label\":\"Later\",\"target\":\"dismiss\"}]");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new NotificationPayload.Factory().create(new ReceivedMessage(data, true));
    }

    @Test
    public void bothBuildersMakeTitleTextBigTextAndButtons() throws Exception {
        NotificationPayload payload = payload("bigContent", "Everything in the shop, until midnight");
        // Both builders must still produce two actions after one action's target is cleared.
        payload.actions.get(0).target = null; // a button without a target of its own
        Notification[] built = {
                new NativeNotificationBuilder(context, payload, 7).build(),
                new CompatNotificationBuilder(context, payload, 7).build()};
        for (Notification notification : built) {
            assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Everything in the shop, until midnight",
                    notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            assertEquals(2, notification.actions.length);
            assertEquals("Later", notification.actions[1].title.toString());
        }
    }

    @Test
    public void unknownSmallIconFallsBackToTheAppIcon() throws Exception {
        // Setting a known app icon gives the fallback a concrete resource id to compare against.
        context.getApplicationInfo().icon = R.drawable.ic_seldanix;
        NotificationPayload payload = payload("smallIconName", "no-such-icon");
        for (NotificationBuilder builder : new NotificationBuilder[]{
                new NativeNotificationBuilder(context, payload, 2), new CompatNotificationBuilder(context, payload, 2)}) {
            assertEquals(R.drawable.ic_seldanix, builder.build().getSmallIcon().getResId());
        }
    }

    @Test
    public void imageUrlGivesBigPictureAndAMissingImageThrows() throws Exception {
        // Each of the three image URL keys must make the native builder fail when its image is
        // missing.
        for (String missing : new String[]{"imageUrl", "iconUrl", "layoutImageUrl"}) {
            NotificationPayload payload = payload(missing, baseUrl + "/missing.png");
            try {
                new NativeNotificationBuilder(context, payload, 1).build();
                fail("built without " + missing);
            } catch (ImageDownloadException expected) {
                // the notification is not shown
            }
        }
        // With a reachable image and a summary, both builders must switch to BigPictureStyle.
        NotificationPayload payload = payload("imageUrl", baseUrl + "/image.png", "summary", "Today only");
        for (NotificationBuilder builder : new NotificationBuilder[]{
                new NativeNotificationBuilder(context, payload, 1), new CompatNotificationBuilder(context, payload, 1)}) {
            Notification notification = builder.build();
            // EXTRA_TEMPLATE holds the style's class name, which is how the style is identified on
            // a built notification.
            assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals("Today only", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        }
    }

    @Test
    public void buttonIntentReportsTheClickThroughTheDispatcher() throws Exception {
        Notification notification = new NativeNotificationBuilder(context, payload(), 3).build();
        // getSavedIntent recovers the Intent wrapped in the Later button's PendingIntent.
        Intent intent = shadowOf(notification.actions[1].actionIntent).getSavedIntent();

        // Starting the dispatcher service with that intent does what the system does when the
        // button is tapped.
        Robolectric.buildService(TaskDispatcherService.class, intent).create().startCommand(0, 1);
        // The click task runs on the dispatcher's worker, so the test waits before reading the
        // database.
        SdkTestSupport.awaitDispatcher(context);

        ObjectList clicks = new CollectionDb(context).loadAll().get("notification_click");
        assertEquals(1, clicks.size());
        // The stored row wraps the original push data under "data", so the report carries the
        // title and the button list.
        JsonBundle reported = (JsonBundle) clicks.getBundle(0).get("data");
        assertEquals("Sale", reported.getString("title", null));
        // The second reported button is Later, matching actions[1] on the notification.
        assertEquals("Later", ((JsonBundle) reported.getList("buttons").get(1)).getString("label", null));
    }
}
