/*
 * A received message's data and payload flag, plus the MessageType enum that maps each code to a
 * handler provider and to a processor. The processor wraps data in a plain ReceivedMessage with
 * that type's payload flag; fromCode returns null for unknown codes.
 */
package com.seldanix.sdk.message.received;

import android.content.Context;

import com.seldanix.sdk.handler.DeviceInfoHandler;
import com.seldanix.sdk.handler.HandlerProvider;
import com.seldanix.sdk.handler.MessageHandler;
import com.seldanix.sdk.handler.NotificationHandler;
import com.seldanix.sdk.notification.JsonBundle;

/**
 * A message FCM delivered, with its data.
 */
public class ReceivedMessage {
    /**
     * Not set by the constructor or by any processor, so it stays null until assigned.
     */
    public String sender;
    public boolean hasPayload;
    public final JsonBundle data;

    public ReceivedMessage(JsonBundle data, boolean hasPayload) {
        this.data = data;
        this.hasPayload = hasPayload;
    }

    /**
     * The kinds of message, by the code their collapse key carries.
     */
    public enum MessageType {
        /**
         * Each get call builds a new handler for the given context.
         */
        NOTIFICATION(1, true, new HandlerProvider() {
            @Override
            public MessageHandler get(Context context) {
                return new NotificationHandler(context);
            }
        }),
        DEVICE_INFO(2, false, new HandlerProvider() {
            @Override
            public MessageHandler get(Context context) {
                return new DeviceInfoHandler(context);
            }
        });

        public final int code;
        public final MessageProcessor<ReceivedMessage> processor;
        public final HandlerProvider handlerProvider;

        /**
         * hasPayload is final so the anonymous processor below can capture it; it is not kept as a
         * field of the type.
         */
        MessageType(int code, final boolean hasPayload, HandlerProvider handlerProvider) {
            this.code = code;
            this.handlerProvider = handlerProvider;
            this.processor = new MessageProcessor<ReceivedMessage>() {
                @Override
                public ReceivedMessage parse(JsonBundle data) {
                    return new ReceivedMessage(data, hasPayload);
                }
            };
        }

        /**
         * A linear search over the constants; an unknown code such as 3 gives null, which callers
         * must check.
         */
        public static MessageType fromCode(int code) {
            for (MessageType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }
}
