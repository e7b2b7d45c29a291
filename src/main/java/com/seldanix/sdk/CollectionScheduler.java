/*
 * Keeps at most one repeating timer task per collection type on one daemon timer thread. Each tick
 * wraps the type's message type in a TaskHolder with an empty JsonBundle and hands it, with a new
 * UpstreamHandler, to TaskDispatcher as a ReadyTask. Scheduling a type again first cancels its
 * earlier task, so the map only ever holds the live task of each type.
 */
package com.seldanix.sdk;

import android.content.Context;

import com.seldanix.sdk.message.TaskHolder;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.dispatch.TaskDispatcher;
import com.seldanix.sdk.upstream.ReadyTask;
import com.seldanix.sdk.upstream.UpstreamHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the collection of a type every period, until it is cancelled.
 */
public final class CollectionScheduler {
    private static CollectionScheduler instance;
    /**
     * A daemon thread, so waiting collections don't keep the process alive.
     */
    private final Timer timer = new Timer("seldanix-collections", true);
    private final Map<CollectionType, TimerTask> scheduled = new HashMap<>();

    public static synchronized CollectionScheduler getInstance() {
        if (instance == null) {
            instance = new CollectionScheduler();
        }
        return instance;
    }

    public synchronized void schedule(final Context context, final CollectionType type, long period) {
        // Cancelled first so that scheduling again replaces the old period instead of running
        // both.
        cancel(context, type);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                TaskHolder holder = new TaskHolder(type.messageType, new JsonBundle());
                TaskDispatcher.getInstance(context).schedule(new ReadyTask(new UpstreamHandler(context), holder));
            }
        };
        scheduled.put(type, task);
        // The first run comes one period from now, then every period after; a period of zero or
        // less makes scheduleAtFixedRate throw IllegalArgumentException.
        timer.scheduleAtFixedRate(task, period, period);
    }

    public synchronized void cancel(Context context, CollectionType type) {
        TimerTask task = scheduled.remove(type);
        if (task != null) {
            task.cancel();
        }
    }
}
