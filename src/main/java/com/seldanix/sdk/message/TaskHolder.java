package com.seldanix.sdk.message;

import com.seldanix.sdk.message.received.ReceivedMessage;
import com.seldanix.sdk.notification.JsonBundle;

/**
 * A message held for the handler of its type.
 */
public class TaskHolder extends ReceivedMessage {
    public final MessageType type;

    /**
     * hasPayload is always false; the type is whatever the caller passes.
     */
    public TaskHolder(MessageType type, JsonBundle data) {
        super(data, false);
        this.type = type;
    }
}
