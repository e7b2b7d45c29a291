/*
 * Holds a pushed notification's fields. Factory builds them from a received message's data, and
 * toBundle writes them back under the same keys, with extras under "json" and buttons under
 * "buttons". Text fields are read as strings or null, numbers and flags with 0 or false defaults,
 * and "json" and "buttons" are parsed from JSON text, since FCM data arrives as strings. Each
 * button's target resolves to APP when missing, as the notification's own target does.
 */
package com.seldanix.sdk.message.downstream;

import com.seldanix.sdk.action.ActionTarget;
import com.seldanix.sdk.message.received.ReceivedMessage;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.notification.ObjectList;
import com.seldanix.sdk.notification.ValueChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * What a pushed notification shows and does; the keys are the field names, "json" for extras
 * and "buttons" for actions.
 */
public final class NotificationPayload {
    public String id;
    /**
     * Never null after Factory: a missing or unknown key becomes APP.
     */
    public ActionTarget target;
    public List<NotificationAction> actions;
    public String title;
    public String content;
    public String bigTitle;
    public String bigContent;
    public String summary;
    /**
     * Only set when "json" holds or parses to a JSON object; an array or plain text leaves it
     * null.
     */
    public JsonBundle extras;
    public String iconUrl;
    public String imageUrl;
    public String layoutImageUrl;
    public String ticker;
    public String bigIconUrl;
    public boolean useAppIcon;
    public String smallIconName;
    /**
     * Read with getInt, so text goes through Long.valueOf and is cut to an int: "4294901760" comes
     * back as -65536.
     */
    public int ledColor;
    public int ledOnMs;
    public int ledOffMs;
    public String sound;
    public String channelId;
    public boolean ongoing;
    public int priority;

    /**
     * A payload counts as silent when ValueChecks finds its sound name empty.
     */
    public boolean isSilent() {
        return ValueChecks.isEmpty(sound);
    }

    public JsonBundle toBundle() {
        JsonBundle bundle = new JsonBundle();
        bundle.put("id", id);
        // Written as the lowercase key, "app" or "dismiss", which fromKey reads back.
        bundle.put("target", target == null ? null : target.toKey());
        bundle.put("title", title);
        bundle.put("content", content);
        bundle.put("bigTitle", bigTitle);
        bundle.put("bigContent", bigContent);
        bundle.put("summary", summary);
        // Stored as a nested bundle, whereas received data carries it as JSON text; Factory
        // accepts both.
        bundle.put("json", extras);
        bundle.put("iconUrl", iconUrl);
        bundle.put("imageUrl", imageUrl);
        bundle.put("layoutImageUrl", layoutImageUrl);
        bundle.put("ticker", ticker);
        bundle.put("bigIconUrl", bigIconUrl);
        bundle.put("useAppIcon", useAppIcon);
        bundle.put("smallIconName", smallIconName);
        bundle.put("ledColor", ledColor);
        bundle.put("ledOnMs", ledOnMs);
        bundle.put("ledOffMs", ledOffMs);
        bundle.put("sound", sound);
        bundle.put("channelId", channelId);
        bundle.put("ongoing", ongoing);
        bundle.put("priority", priority);
        // "buttons" is left out when actions is null, so reading the bundle back leaves actions
        // null, not empty.
        if (actions != null) {
            ObjectList buttons = new ObjectList();
            for (NotificationAction action : actions) {
                buttons.add(action.toBundle());
            }
            bundle.put("buttons", buttons);
        }
        return bundle;
    }

    public static final class NotificationAction {
        public String iconName;
        public String label;
        public ActionTarget target;

        public JsonBundle toBundle() {
            JsonBundle bundle = new JsonBundle();
            bundle.put("iconName", iconName);
            bundle.put("label", label);
            bundle.put("target", target == null ? null : target.toKey());
            return bundle;
        }
    }

    public static final class Factory {

        public NotificationPayload create(ReceivedMessage message) {
            JsonBundle data = message.data;
            NotificationPayload payload = new NotificationPayload();
            // getString also gives null when the value is there but not a string.
            payload.id = data.getString("id", null);
            payload.target = ActionTarget.fromKey(data.getString("target", null));
            payload.title = data.getString("title", null);
            payload.content = data.getString("content", null);
            payload.bigTitle = data.getString("bigTitle", null);
            payload.bigContent = data.getString("bigContent", null);
            payload.summary = data.getString("summary", null);
            Object extras = parsed(data, "json");
            payload.extras = extras instanceof JsonBundle ? (JsonBundle) extras : null;
            payload.iconUrl = data.getString("iconUrl", null);
            payload.imageUrl = data.getString("imageUrl", null);
            payload.layoutImageUrl = data.getString("layoutImageUrl", null);
            payload.ticker = data.getString("ticker", null);
            payload.bigIconUrl = data.getString("bigIconUrl", null);
            // Only a Boolean or the exact text "true" or "false" counts; "1" gives false.
            payload.useAppIcon = data.getBoolean("useAppIcon", false);
            payload.smallIconName = data.getString("smallIconName", null);
            payload.ledColor = data.getInt("ledColor", 0);
            payload.ledOnMs = data.getInt("ledOnMs", 0);
            payload.ledOffMs = data.getInt("ledOffMs", 0);
            payload.sound = data.getString("sound", null);
            payload.channelId = data.getString("channelId", null);
            payload.ongoing = data.getBoolean("ongoing", false);
            payload.priority = data.getInt("priority", 0);

            Object buttons = parsed(data, "buttons");
            // Anything but a list leaves actions null; an empty array gives an empty list.
            if (buttons instanceof ObjectList) {
                payload.actions = new ArrayList<>();
                for (Object item : (ObjectList) buttons) {
                    // Each item must be a JSON object; any other item makes this cast throw
                    // ClassCastException out of create.
                    JsonBundle button = (JsonBundle) item;
                    NotificationAction action = new NotificationAction();
                    action.iconName = button.getString("iconName", null);
                    action.label = button.getString("label", null);
                    action.target = ActionTarget.fromKey(button.getString("target", null));
                    payload.actions.add(action);
                }
            }
            return payload;
        }

        // FCM data carries nested values as JSON text
        private static Object parsed(JsonBundle data, String key) {
            Object value = data.get(key);
            // Non-string values pass through unchanged; text that is not an object or array comes
            // back as the same string, which the instanceof checks above then reject.
            return value instanceof String ? JsonBundle.parse((String) value) : value;
        }
    }
}
