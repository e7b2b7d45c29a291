/*
 * Holds the Type enum of outgoing message kinds, which has a single constant.
 */
package com.seldanix.sdk.message.outgoing;

public final class MessageKind {
    private MessageKind() {
    }

    public enum Type {
        REFACTORED_UPSTREAM
    }
}
