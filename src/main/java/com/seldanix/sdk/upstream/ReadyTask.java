package com.seldanix.sdk.upstream;

import android.content.Context;

import com.seldanix.sdk.handler.HandlerProvider;
import com.seldanix.sdk.message.TaskHolder;
import com.seldanix.sdk.dispatch.Task;

// Hands the held message to the handler of its type, if the type has one.
public final class ReadyTask extends Task {
    final UpstreamHandler upstream;
    final TaskHolder holder;

    public ReadyTask(UpstreamHandler upstream, TaskHolder holder) {
        super();
        this.upstream = upstream;
        this.holder = holder;
    }

    @Override
    public final void run(Context context) {
        HandlerProvider handlerProvider = holder.type.handlerProvider;
        if (handlerProvider != null) {
            handlerProvider.getTaskHandler(upstream.context).handle(holder);
        }
    }
}
