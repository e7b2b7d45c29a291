/*
 * Turns received data into a message of type T; each MessageType builds one that wraps the data.
 */
package com.seldanix.sdk.message.received;

import com.seldanix.sdk.notification.JsonBundle;

public interface MessageProcessor<T extends ReceivedMessage> {
    T parse(JsonBundle data);
}
