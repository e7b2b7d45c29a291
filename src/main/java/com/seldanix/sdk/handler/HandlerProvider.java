package com.seldanix.sdk.handler;

import android.content.Context;

/**
 * Gives the handler of a message type.
 */
public abstract class HandlerProvider {
    public abstract MessageHandler get(Context context);

    /**
     * The handler for held tasks; the same as get unless a subclass overrides it.
     */
    public MessageHandler getTaskHandler(Context context) {
        return get(context);
    }
}
