package com.seldanix.sdk;

import com.seldanix.sdk.message.received.ReceivedMessage;

/**
 * A collection the SDK can be told to run; its name is the code of its message type.
 */
public enum CollectionType {
    DEVICE_INFO(ReceivedMessage.MessageType.DEVICE_INFO);

    public final ReceivedMessage.MessageType messageType;

    CollectionType(ReceivedMessage.MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * The code as text; DEVICE_INFO, with code 2, gives "2".
     */
    @Override
    public String toString() {
        return String.valueOf(messageType.code);
    }

    /**
     * Matches the name against that code text. Gives null when nothing matches, null included.
     */
    public static CollectionType fromName(String name) {
        for (CollectionType type : values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
