/*
 * Turns a received message into a NotificationPayload and posts it. The native builder is used
 * from Lollipop (API 21) on and the compat builder before that, both given the same id that notify
 * uses.
 */
package com.seldanix.sdk.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.seldanix.sdk.exception.notification.ImageDownloadException;
import com.seldanix.sdk.message.downstream.NotificationPayload;
import com.seldanix.sdk.message.received.ReceivedMessage;
import com.seldanix.sdk.notification.CompatNotificationBuilder;
import com.seldanix.sdk.notification.NativeNotificationBuilder;
import com.seldanix.sdk.notification.NotificationBuilder;
import com.seldanix.sdk.notification.RandomIds;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;

/**
 * Shows a NOTIFICATION message.
 */
public final class NotificationHandler implements MessageHandler {
    private final Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(ReceivedMessage message) {
        NotificationPayload payload = new NotificationPayload.Factory().create(message);
        int notificationId = RandomIds.next();
        // The builder is picked by the running OS version, not by anything in the payload.
        NotificationBuilder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new NativeNotificationBuilder(context, payload, notificationId)
                : new CompatNotificationBuilder(context, payload, notificationId);
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, builder.build());
        } catch (ImageDownloadException e) {
            Logger.error("Notification not shown", new LogFields("id", payload.id, "error", e.getMessage()));
        }
    }
}
