/*
 * Handles one received message, for the type whose HandlerProvider created it.
 */
package com.seldanix.sdk.handler;

import com.seldanix.sdk.message.received.ReceivedMessage;

public interface MessageHandler {
    void handle(ReceivedMessage message);
}
