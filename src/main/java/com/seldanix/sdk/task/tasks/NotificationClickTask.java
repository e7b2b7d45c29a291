package com.seldanix.sdk.task.tasks;

import android.content.Context;

import com.seldanix.sdk.dispatch.Task;
import com.seldanix.sdk.upstream.SendManager;

/**
 * Reports a click on a notification or one of its buttons, or its dismissal.
 */
public final class NotificationClickTask extends Task {

    @Override
    public void run(Context context) {
        // The click is queued under the pack type notification_click rather than sent here.
        SendManager.getInstance(context).enqueuePack("notification_click", data);
    }
}
