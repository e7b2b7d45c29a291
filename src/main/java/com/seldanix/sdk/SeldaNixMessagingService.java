/*
 * The entry point for FCM callbacks: each one builds a fresh UpstreamHandler and forwards to it.
 * Received data is copied into a JsonBundle with the sender and collapse key, and a new token is
 * stored with state 1.
 */
package com.seldanix.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.upstream.UpstreamHandler;

import java.util.Map;

/**
 * The start: FCM calls this service, and it hands every callback on to UpstreamHandler.
 */
public class SeldaNixMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        JsonBundle data = new JsonBundle();
        // FCM data values are all strings, so nested JSON stays as text here and is parsed later,
        // as NotificationPayload.Factory does.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        new UpstreamHandler(this).handleReceivedMessage(message.getFrom(), data, message.getCollapseKey());
    }

    @Override
    public void onMessageSent(String msgId) {
        new UpstreamHandler(this).onUpstreamSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        // The exception is passed on as its toString text, not as an object.
        new UpstreamHandler(this).onSendError(msgId, String.valueOf(exception));
    }

    @Override
    public void onDeletedMessages() {
        new UpstreamHandler(this).onMessageDeleted();
    }

    @Override
    public void onNewToken(String token) {
        InstanceIdStore store = InstanceIdStore.getInstance(this);
        store.setToken(token);
        // The same state TokenResetter writes after fetching a token itself.
        store.setTokenState(this, 1);
    }
}
