/*
 * Handles a DEVICE_INFO message by copying InfoCollector's string facts into a JsonBundle and
 * enqueueing it with SendManager under the collection's name. That name is the message type's code
 * as text, "2" for DEVICE_INFO.
 */
package com.seldanix.sdk.handler;

import android.content.Context;

import com.seldanix.sdk.CollectionType;
import com.seldanix.sdk.handler.support.InfoCollector;
import com.seldanix.sdk.message.received.ReceivedMessage;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.upstream.SendManager;

import java.util.Map;

/**
 * Collects the device facts and enqueues them under the DEVICE_INFO collection.
 */
public final class DeviceInfoHandler implements MessageHandler {
    private final Context context;

    public DeviceInfoHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(ReceivedMessage message) {
        JsonBundle info = new JsonBundle();
        // The message itself is not read; every call collects afresh.
        for (Map.Entry<String, String> entry : new InfoCollector(context).collect().entrySet()) {
            info.put(entry.getKey(), entry.getValue());
        }
        SendManager.getInstance(context).enqueuePack(CollectionType.DEVICE_INFO.toString(), info);
    }
}
