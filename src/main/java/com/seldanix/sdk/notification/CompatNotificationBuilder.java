/*
 * Builds an Android notification through NotificationCompat from one NotificationPayload, shown
 * under the id given to the constructor. build() first makes the tap and dismiss PendingIntents,
 * each wrapping a NotificationClickTask intent from TaskDispatcher whose bundle holds the
 * notification id, the payload id and a fresh snapshot from buildPayload(). It then sets the body
 * (a custom image layout, or title and text), a big-picture or big-text style, small and large
 * icons, lights, buttons via addActions, sound, channel, ongoing flag and priority. Each image is
 * fetched by a direct ImageDownloader.download call, and a null bitmap ends the build with
 * ImageDownloadException. The three fields are set once in the constructor and read by every
 * helper.
 */
package com.seldanix.sdk.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.R;
import com.seldanix.sdk.action.ActionTarget;
import com.seldanix.sdk.message.downstream.NotificationPayload;
import com.seldanix.sdk.exception.notification.ImageDownloadException;
import com.seldanix.sdk.dispatch.TaskDispatcher;
import com.seldanix.sdk.task.tasks.NotificationClickTask;
import com.seldanix.sdk.upstream.ImageDownloader;

import java.util.List;

public final class CompatNotificationBuilder extends NotificationBuilder {
    private Context context;
    private NotificationPayload payload;
    /**
     * Written as a string into every click and delete event bundle, next to payload.id.
     */
    private int notificationId;

    public CompatNotificationBuilder(Context context, NotificationPayload payload, int notificationId) {
        this.context = context;
        this.payload = payload;
        this.notificationId = notificationId;
    }

    /**
     * Builds the event bundle for a tap: the target key only when actionTarget is non-null, then
     * the notification id, the payload id, a fixed decoded pair, the extras and a payload snapshot
     * under "data". TaskDispatcher turns that bundle into the Intent for NotificationClickTask.
     * build() passes null extras for the body tap, and addActions passes action.toBundle() for
     * each button.
     */
    private Intent createActionIntent(ActionTarget actionTarget, JsonBundle extras) {
        JsonBundle eventData = new JsonBundle();

        if (actionTarget != null) {
            eventData.put(Constants.decode(""), actionTarget.toKey());
        }

        eventData.put(Constants.decode(""), String.valueOf(notificationId));
        eventData.put(Constants.decode(""), payload.id);
        eventData.put(Constants.decode(""), Constants.decode(""));
        eventData.put(Constants.decode(""), extras);
        // buildPayload() runs again on every call, so each intent carries its own copy of the
        // payload fields.
        eventData.put("data", buildPayload());

        return TaskDispatcher.getInstance(context)
                .create(NotificationClickTask.class, eventData);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void addActions(NotificationCompat.Builder buffer) {
        // A null list adds no buttons, and an empty list adds none either because the loop runs
        // zero times.
        if (payload.actions == null) return;

        for (NotificationPayload.NotificationAction action : payload.actions) {
            int iconResource = IconResolver.resolve(context, action.iconName);
            // A result of 0 means no icon matched the action's name, so ic_empty is looked up
            // instead; getIdentifier also returns 0 when that drawable is missing.
            if (iconResource == 0) {
                iconResource = context.getResources().getIdentifier("ic_empty", "drawable", context.getPackageName());
            }
            // Android matches PendingIntents by Intent and request code and ignores extras, so a
            // separate request code for each button keeps buttons from sharing one intent.
            PendingIntent actionIntent = PendingIntent.getService(context, RandomIds.next(),
                    createActionIntent(action.target, action.toBundle()), 0);
            buffer.addAction(iconResource, action.label, actionIntent);
        }
    }

    /**
     * title and content are always put, even when null, and the other fields only when non-null.
     * An empty string is therefore still copied even though build() treats it as absent. Extras go
     * in as a JSON string under "json", and each action becomes its own bundle in the "buttons"
     * list.
     */
    private JsonBundle buildPayload() {
        JsonBundle payloadBundle = new JsonBundle();

        payloadBundle.put("title", payload.title);
        payloadBundle.put("content", payload.content);

        if (payload.bigTitle != null) {
            payloadBundle.put("bigTitle", payload.bigTitle);
        }

        if (payload.bigContent != null) {
            payloadBundle.put("bigContent", payload.bigContent);
        }

        if (payload.summary != null) {
            payloadBundle.put("summary", payload.summary);
        }

        if (payload.extras != null) {
            payloadBundle.put("json", payload.extras.toJson().toString());
        }

        if (payload.iconUrl != null) {
            payloadBundle.put("iconUrl", payload.iconUrl);
        }

        if (payload.imageUrl != null) {
            payloadBundle.put("imageUrl", payload.imageUrl);
        }

        if (payload.actions != null) {
            List<Object> actionsList = new ObjectList();
            for (NotificationPayload.NotificationAction action : payload.actions) {
                actionsList.add(action.toBundle());
            }

            payloadBundle.put("buttons", actionsList);
        }

        return payloadBundle;
    }

    /**
     * Each call creates new PendingIntents with new request codes and repeats every image
     * download.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public final Notification build() throws ImageDownloadException {
        NotificationCompat.Builder buffer = new NotificationCompat.Builder(context);

        // Prepare default action intent
        PendingIntent contentIntent = PendingIntent.getService(context, RandomIds.next(),
                createActionIntent(payload.target, null), PendingIntent.FLAG_UPDATE_CURRENT);

        // Prepare delete intent
        JsonBundle deleteData = new JsonBundle();
        // The delete bundle repeats the id fields of createActionIntent but has no target key and
        // no extras.
        deleteData.put(Constants.decode(""), String.valueOf(notificationId));
        deleteData.put(Constants.decode(""), payload.id);
        deleteData.put(Constants.decode(""), Constants.decode(""));
        deleteData.put("data", buildPayload());
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these new extras
        // instead of keeping its old ones.
        PendingIntent deleteIntent = PendingIntent.getService(context, RandomIds.next(),
                TaskDispatcher.getInstance(this.context)
                        .create(NotificationClickTask.class, deleteData), PendingIntent.FLAG_UPDATE_CURRENT);

        // Configure the notification: content intent, then delete intent
        buffer.setContentIntent(contentIntent);
        buffer.setDeleteIntent(deleteIntent);

        // Build a custom layout if image url is set
        if (payload.layoutImageUrl != null && !payload.layoutImageUrl.isEmpty()) {
            // With a layout image, this RemoteViews replaces the standard title and text, which
            // are then never set. The background bitmap is required: a failed download stops the
            // build here, before the style and icons are touched.
            RemoteViews customNotification = new RemoteViews(context.getPackageName(), R.layout.seldanix_custom_notification);
            Bitmap backgroundImageBitmap = ImageDownloader.download(payload.layoutImageUrl);
            if (backgroundImageBitmap == null) {
                throw new ImageDownloadException("Downloading seldanix_custom_notification big icon failed");
            }
            customNotification.setImageViewBitmap(R.id.seldanix_notif_bkgrnd_image, backgroundImageBitmap);
            buffer.setContent(customNotification);
        } else {
            // Set title and content
            buffer.setContentTitle(payload.title);
            buffer.setContentText(payload.content);
        }

        // Set the ticker if one is provided
        if (payload.ticker != null && !payload.ticker.isEmpty()) {
            buffer.setTicker(payload.ticker);
        }

        // An image URL takes precedence over big text; with no image and an empty bigTitle and
        // bigContent, no style is set. For example, bigTitle "Sale" with bigContent "" gives a
        // big-text style titled "Sale" whose text falls back to payload.content.
        NotificationCompat.Style style = null;
        // Build the notification style
        if (payload.imageUrl != null && !payload.imageUrl.isEmpty()) {
            // If an image url is set we will build a big picture style
            NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle();

            style = imageStyle;

            // set bigContentTitle
            if (payload.bigTitle != null && !payload.bigTitle.isEmpty()) {
                imageStyle.setBigContentTitle(payload.bigTitle);
            }

            // setSummaryText
            if (payload.summary != null && !payload.summary.isEmpty()) {
                imageStyle.setSummaryText(payload.summary);
            }

            // bigLargeIcon
            if (payload.bigIconUrl != null && !payload.bigIconUrl.isEmpty()) {
                // The big icon is downloaded before the main picture, so when both would fail, the
                // big-icon exception is the one thrown.
                Bitmap bigIconBitmap = ImageDownloader.download(payload.bigIconUrl);
                if (bigIconBitmap == null) {
                    throw new ImageDownloadException("Downloading seldanix_custom_notification big icon failed");
                }
                imageStyle.bigLargeIcon(bigIconBitmap);
            }

            // bigPicture
            if (payload.imageUrl != null && !payload.imageUrl.isEmpty()) {
                Bitmap imageBitmap = ImageDownloader.download(payload.imageUrl);
                if (imageBitmap == null) {
                    throw new ImageDownloadException("Downloading seldanix_custom_notification image failed");
                }
                imageStyle.bigPicture(imageBitmap);
            }
        } else if ((payload.bigTitle != null && !payload.bigTitle.isEmpty()) ||
                (payload.bigContent != null && !payload.bigContent.isEmpty())) {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.setBigContentTitle((payload.bigTitle != null && !payload.bigTitle.isEmpty()) ?
                    payload.bigTitle : payload.title);
            textStyle.bigText((payload.bigContent != null && !payload.bigContent.isEmpty()) ?
                    payload.bigContent : payload.content);
            style = textStyle;

            if (payload.summary != null && !payload.summary.isEmpty()) {
                textStyle.setSummaryText(payload.summary);
            }
        }


        if (style != null) {
            buffer.setStyle(style);
        }

        // Set the small icon
        boolean hasLargeIconUrl = false;
        // This only records whether a large icon exists; the download waits until after the small
        // icon is chosen.
        if (payload.iconUrl != null && !payload.iconUrl.isEmpty()) {
            hasLargeIconUrl = true;
        }

        int smallIcon;
        // The small icon is chosen through a chain of fallbacks. useAppIcon takes the SDK's
        // ic_seldanix drawable. Otherwise a named drawable is used, with hyphens and spaces turned
        // into underscores ("promo-icon big" becomes "promo_icon_big"); when getIdentifier returns
        // 0, the app icon from ApplicationInfo is used instead. With neither, ic_silhouette is
        // used on API 21 and later, and the app icon otherwise.
        if (payload.useAppIcon) {
            smallIcon = R.drawable.ic_seldanix;
            buffer.setSmallIcon(smallIcon);
        } else if (payload.smallIconName != null && !payload.smallIconName.isEmpty()) {
            String iconKey = payload.smallIconName;
            iconKey = iconKey.replaceAll("[- ]", "_");
            smallIcon = context.getResources()
                    .getIdentifier("" + iconKey, "drawable", context.getPackageName());
            if (smallIcon > 0) {
                buffer.setSmallIcon(smallIcon);
            } else {
                smallIcon = context.getApplicationInfo().icon;
                buffer.setSmallIcon(smallIcon);
            }
        } else {
            boolean supportsSilhouette = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            smallIcon = context.getResources()
                    .getIdentifier("ic_silhouette", "drawable", context.getPackageName());

            if (supportsSilhouette && smallIcon > 0) {
                buffer.setSmallIcon(smallIcon);
            } else {
                smallIcon = context.getApplicationInfo().icon;
                buffer.setSmallIcon(smallIcon);
            }
        }

        // Download the large icon
        if (hasLargeIconUrl) {
            Bitmap largeIcon = ImageDownloader.download(payload.iconUrl);
            if (largeIcon == null) {
                throw new ImageDownloadException("Downloading seldanix_custom_notification large image icon failed");
            }
            buffer.setLargeIcon(largeIcon);
        }

        // Set light if one is provided
        if (payload.ledColor != 0) {
            // A ledColor of 0 means no lights; a non-zero colour is passed on with the on and off
            // durations in milliseconds unchanged.
            buffer.setLights(payload.ledColor, payload.ledOnMs, payload.ledOffMs);
        }

        // Add the action buttons
        addActions(buffer);

        // Use the default sound unless the sound value is empty
        if (!ValueChecks.isEmpty(payload.sound)) {
            // Any non-empty sound value selects the system default notification sound; the value
            // itself is never used as a URI.
            buffer.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // Channel id, falling back to the default channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is set only on Android 8 and later. Without a payload channel, a decoded
            // default id is used, and this builder does not create that channel itself.
            buffer.setChannelId(payload.channelId != null && !payload.channelId.isEmpty() ?
                    payload.channelId : Constants.decode(""));
        }

        // Ongoing flag, priority, then build
        buffer.setOngoing(payload.ongoing);
        // The priority is passed through unchanged, with none of the mapping that
        // NativeNotificationBuilder applies.
        buffer.setPriority(payload.priority);

        return buffer.build();
    }
}
