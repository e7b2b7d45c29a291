/*
 * Re-sends upstream messages 15 minutes later on one daemon timer, keyed by message id so only the
 * latest schedule per id stays pending. ensureStarted must run before scheduleDelayed, which uses
 * the timer without starting it.
 */
package com.seldanix.sdk.message;

import android.content.Context;

import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.upstream.UpstreamSender;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends upstream messages again after a delay, on one scheduling thread.
 */
public final class MessageScheduler {
    /**
     * 15 minutes in milliseconds: 900000.
     */
    private static final long DELAY = 15 * 60 * 1000L;
    private static final Map<String, TimerTask> waiting = new HashMap<>();
    private static Timer timer;

    private MessageScheduler() {
    }

    public static synchronized void ensureStarted() {
        if (timer == null) {
            timer = new Timer("seldanix-scheduler", true);
        }
    }

    /**
     * A newer schedule of the same message id replaces the waiting one.
     */
    public static synchronized void scheduleDelayed(final Context context, final JsonBundle msg, final String msgId) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Locks the class, the same monitor the static synchronized methods use, so this
                // removal can't race a put.
                synchronized (MessageScheduler.class) {
                    // Removed before sending, so a send that schedules the same id again keeps its
                    // new entry.
                    waiting.remove(msgId);
                }
                new UpstreamSender(context).send(msg);
            }
        };
        TimerTask replaced = waiting.put(msgId, task);
        if (replaced != null) {
            // Cancelling stops a task that hasn't run yet; one already running still sends.
            replaced.cancel();
        }
        timer.schedule(task, DELAY);
    }
}
