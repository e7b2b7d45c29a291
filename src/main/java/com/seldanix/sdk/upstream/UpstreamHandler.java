package com.seldanix.sdk.upstream;

import android.content.Context;

import com.seldanix.sdk.CollectionScheduler;
import com.seldanix.sdk.CollectionType;
import com.seldanix.sdk.Constants;
import com.seldanix.sdk.handler.MessageHandler;
import com.seldanix.sdk.message.MessageScheduler;
import com.seldanix.sdk.message.received.MessageProcessor;
import com.seldanix.sdk.message.received.ReceivedMessage;
import com.seldanix.sdk.message.downstream.NotificationPayload;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.notification.ObjectList;
import com.seldanix.sdk.notification.RandomIds;
import com.seldanix.sdk.util.storage.Prefs;
import com.seldanix.sdk.util.storage.UpstreamStore;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;
import com.seldanix.sdk.util.log.Stats;
import com.seldanix.sdk.dispatch.Task;
import com.seldanix.sdk.dispatch.TaskDispatcher;
import com.seldanix.sdk.dispatch.config.TaskConfig;
import com.seldanix.sdk.task.tasks.UpstreamRetryTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public final class UpstreamHandler {

    public Context context;

    public UpstreamHandler(Context context) {
        this.context = context;
    }

    /**
     * Schedules the message to be sent again later and returns its new message id.
     */
    public static String scheduleUpstream(JsonBundle message, Context context) {
        String msgId = RandomIds.generate(15);
        message.put(Constants.resolve(""), msgId);

        MessageScheduler.ensureStarted();
        MessageScheduler.scheduleDelayed(context, message, msgId);

        // Schedule the message to be processed by UpstreamRetryTask
        TaskDispatcher taskDispatcher = TaskDispatcher.getInstance(context);
        TaskConfig.Builder builder = new TaskConfig.Builder();
        long windowStart = 16 * 60 * 1000;
        builder.setWindow(windowStart);
        builder.setDelay(60000L);

        taskDispatcher.schedule(UpstreamRetryTask.class, message, builder.config);
        return msgId;
    }

    /*Splits a message that was rejected as too big: the largest reserved list is scheduled on its own and
     * the remaining reserved lists are scheduled together.*/
    private void splitOversizedMessage(JsonBundle message) {
        Object[] keys = message.keySet().toArray();
        ArrayList<String> presentReservedKeys = new ArrayList<>();
        ArrayList<String> reservedList = new ArrayList<>(Arrays.asList(reservedKeys));

        //collect the reserved keys present in the message
        for (Object key : keys) {
            String item = (String) key;
            if (reservedList.contains(item)) {
                presentReservedKeys.add(item);

            }

        }

        if (presentReservedKeys.size()<2){
            Logger.error("MessageTooBig contains only one key and can not split it.",new LogFields("type",presentReservedKeys.size()>0?presentReservedKeys.get(0):"is empty"));
            return;
        }

        //identify the maximum sized message item for further processing
        String oversizedTypeKey = "";

        int maxLength = 0;
        for (String key : presentReservedKeys) {
            ObjectList list = message.getList(key);
            String item = list.serialize();

            if (item.length() > maxLength) {
                oversizedTypeKey = key;
                maxLength = item.length();
            }
        }

        //Schedule the bundle containing the maximum sized array
        JsonBundle oversizedJsonBundle = new JsonBundle();
        oversizedJsonBundle.put(oversizedTypeKey,message.getList(oversizedTypeKey));
        scheduleUpstream(oversizedJsonBundle,context);

        //Schedule rest of the arrays in a shared bundle
        JsonBundle restOfTheTypes = new JsonBundle();
        for (String key : presentReservedKeys) {
            if((!key.equals(oversizedTypeKey))&& reservedList.contains(key))
                restOfTheTypes.put(key, message.getList(key));
        }
        scheduleUpstream(restOfTheTypes,context);

    }

    public static String[] reservedKeys = {
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),
            Constants.resolve(""),

            "",
    };

    /**
     * Checks whether the collapse key marks an upstream type message.
     */
    private static boolean isUpstreamType(String collapseKey) {
        if (collapseKey == null) return false;
        int code;
        try {
            code = Integer.parseInt(collapseKey.replace("", ""));
        } catch (Exception e) {
            // not an integer corresponding to a message_code string
            code = -1;
        }

        return Constants.resolve("").equals(collapseKey)
                || Constants.resolve("").equals(collapseKey)
                || Constants.resolve("").equals(collapseKey)
                || code == ReceivedMessage.MessageType.NOTIFICATION.code;
    }

    /*
     * Save the message in the preferences if it is an upstream type collapseKey with a matching scheduled state.
     * returns true if the message is saved to be referenced later
     * returns false otherwise.
     */
    private boolean storeDelayedMessage(JsonBundle message, String collapseKey) {
        if (isUpstreamType(collapseKey)) {
            String scheduledState = message.getString(Constants.resolve(""), "");
            if (!scheduledState.isEmpty() // previously scheduled
                    && scheduledState.equals(Constants.resolve(""))) {

                message.put(Constants.resolve(""), String.valueOf(System
                        .currentTimeMillis()));
                message.put(Constants.resolve(""), collapseKey.replace("", ""));
                Prefs prefs = Prefs.getInstance(context);
                prefs.saveBundle(Constants.resolve(""), message);
                return true;
            }
        }
        return false;
    }

    /*
     * Remove the stored message from the preferences if it has a scheduled state, or
     * store it again if it has a positive attempt count
     */
    private void rescheduleStoredMessage(JsonBundle message, String collapseKey) {
        if (isUpstreamType(collapseKey)) {

            String scheduledState = message.getString(Constants.resolve(""), "");
            if (!scheduledState.isEmpty()) {
                // Scheduled
                // remove the stored message
                Prefs prefs = Prefs.getInstance(context);
                prefs.remove(Constants.resolve(""));
            } else {
                // not scheduled
                int attemptCount = message.getInt(Constants.resolve(""), -1);
                if (attemptCount > 0) {
                    message.put(Constants.resolve(""), String.valueOf(System.currentTimeMillis()));
                    message.put(Constants.resolve(""), collapseKey.replace("", ""));
                    Prefs prefs = Prefs.getInstance(context);
                    prefs.saveBundle(Constants.resolve(""), message);
                }
            }
        }
    }

    public final void onMessageDeleted() {
        Logger.error("message deleted from gcm.send");
        Stats.increment(context, "$stats_deleted_messages");
    }

    public final void onUpstreamSent(String msgId) {
        Logger.info("Upstream Message Sent", new LogFields("Message ID", msgId));
        UpstreamStore upstreamStore = UpstreamStore.getInstance(context);
        int deletedCount = upstreamStore.delete(msgId);

        if (deletedCount != 1) {
            Logger.warn("Removing sent upstream message with msgId="+msgId+" from DB affected " +
                    deletedCount + " row instead of expected 1 row.");
        }

        Stats.increment(context, "$stats_acked_messages");
    }

    public final void handleReceivedMessage(String sender, JsonBundle rawMessage, String collapseKey) {

        ReceivedMessage.MessageType messageType;
        boolean isUpstream = isUpstreamType(collapseKey);
        try {
            messageType = ReceivedMessage.MessageType.fromCode(Integer.parseInt(collapseKey.replace("", "")));
        } catch (Exception e) {
            messageType = null;
        }

        if (messageType == null) {
            Logger.warn("Unsupported Message Received from GCM.", new LogFields("msg",
                    rawMessage.toString(),
                    "Message Type", collapseKey));
            Stats.increment(context, "$stats_bad_recv_messages");
            return;
        }
        @SuppressWarnings("rawtypes")
        MessageProcessor processor = messageType.processor;

        boolean storedInScheduler = storeDelayedMessage(rawMessage ,collapseKey);

        // check to see if the msg is stored to be processed later
        rescheduleStoredMessage(rawMessage, collapseKey);

        final ReceivedMessage message = processor.parse(rawMessage);
        message.sender = sender;


        boolean sendImmediately;
        final String immediateKey = Constants.resolve("");
        if (isUpstream) {
            sendImmediately = rawMessage.getBoolean(immediateKey, true);
        } else {
            sendImmediately = rawMessage.getBoolean(immediateKey, false);
        }
        String messageCode = rawMessage.getString(Constants.resolve(""), "");
        if (isUpstream) {
            SendManager.getInstance(context).setSendImmediate(Constants.resolve(""), sendImmediately);
        } else {
            SendManager.getInstance(context).setSendImmediate(collapseKey, sendImmediately);
        }

        if (message.hasPayload) {
            NotificationPayload payload = new NotificationPayload.Factory().create(message);
            SendManager.getInstance(context).enqueuePack(Constants.resolve(""), payload.toBundle());
        }


        // schedule or cancel the collection named by the collapse key
        String collectionKey = Constants.resolve("");
        CollectionType ct = CollectionType.fromName(collapseKey);
        if (ct != null && collectionKey.equals(messageCode)) {
            long period;
            try {
                period = rawMessage.getLong(collectionKey);
            } catch (Exception e) {
                period = rawMessage.getInt(collectionKey, 0);
            }
            Prefs.getInstance(context).putLong("collection_period_" + ct, period);
            if (period >= 60 * 1000) {
                CollectionScheduler.getInstance().schedule(context, ct, period);
            } else if (period == -1) {
                CollectionScheduler.getInstance().cancel(context, ct);
            }
        }

        boolean shouldNotify = ct == null || Constants.resolve("").equals(messageCode);

        if (shouldNotify) {
            Stats.increment(context, "$stats_recv_messages");

            boolean duplicate = false;
            // the message was not stored by storeDelayedMessage
            boolean notStored = !storedInScheduler;

            // no timestamp is stored or the stored one is more than a minute old
            long lastTimestamp = Prefs.getInstance(context).getLong(Constants.resolve(""), -1);
            boolean timestampExpired = lastTimestamp == -1 || new Date().getTime() - lastTimestamp > 60 * 1000;

            if (timestampExpired ? (duplicate || notStored) : (!duplicate)) {
                final MessageHandler handler = messageType.handlerProvider.get(context);
                TaskDispatcher.getInstance(context).schedule(new Task() {
                    @Override
                    public final void run(Context context) {
                        handler.handle(message);
                    }
                });
            }
        }
    }

    public final void onSendError(String msgId, String errorCode) {
        Stats.increment(context, "$stats_sent_errors");
        /*  Handle failures
            SERVICE_NOT_AVAILABLE - The message could not be sent because the GCM service did not respond.
            TooManyMessages -  Too many messages sent by the sender. Retry after a while.*/
        if (errorCode.contains("SERVICE_NOT_AVAILABLE") || errorCode.contains("TooManyMessages")) {
            JsonBundle message = UpstreamStore.getInstance(context).load(msgId);
            if (message == null) {
                return;
            }
            String newMsgId = scheduleUpstream(message, context);
            UpstreamStore.getInstance(context).delete(msgId);
            Logger.debug("Failed upstream message dropped from DB and message rescheduled to be sent in 15 mins",
                    new LogFields("Failed Message ID= ", msgId, "New Message ID= ", newMsgId,
                            "Message Data=", message.toJson().toString()));
        } else if (errorCode.contains("MessageTooBig")) {

            JsonBundle message = UpstreamStore.getInstance(context).load(msgId);
            if (message == null) {
                return;
            }
            UpstreamStore.getInstance(context).delete(msgId);
            splitOversizedMessage(message);
        } else {
            Logger.error("Upstream Message Failed with unexpected error- " + errorCode,
                    new LogFields("Message ID", msgId,
                            "Error", errorCode));
        }
    }

}
