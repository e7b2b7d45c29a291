/*
 * Hands the task's data to a new UpstreamSender built on the context passed to run.
 */
package com.seldanix.sdk.task.tasks;

import android.content.Context;

import com.seldanix.sdk.dispatch.Task;
import com.seldanix.sdk.upstream.UpstreamSender;

/**
 * Sends an upstream message again.
 */
public final class UpstreamRetryTask extends Task {

    @Override
    public void run(Context context) {
        new UpstreamSender(context).send(data);
    }
}
