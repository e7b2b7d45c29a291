package com.seldanix.sdk.dispatch;

import android.content.Context;

import com.seldanix.sdk.notification.JsonBundle;

/**
 * Work that TaskDispatcher runs on its worker thread, now or from an intent or alarm.
 */
public abstract class Task {
    /** The data the dispatcher created the task with. */
    public JsonBundle data;

    /**
     * Runs on the dispatcher's worker thread. A task started from an intent needs a public
     * no-argument constructor, because the service makes it with newInstance.
     */
    public abstract void run(Context context);
}
