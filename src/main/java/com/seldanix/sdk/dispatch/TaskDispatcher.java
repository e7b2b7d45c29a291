/*
 * Runs tasks one at a time, in order, on a single daemon Timer thread. For later runs it turns a
 * task class plus data into an intent for TaskDispatcherService and sets an AlarmManager alarm
 * with it; the service rebuilds the task and passes it back to schedule(Task), so both paths end
 * on the same worker thread. The singleton keeps the application context from the latest
 * getInstance call.
 */
package com.seldanix.sdk.dispatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.dispatch.config.TaskConfig;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks one after another on one worker thread, and schedules them with alarms.
 */
public final class TaskDispatcher {
    /**
     * Extras the service reads back: the class name to instantiate and the data as JSON text.
     */
    static final String EXTRA_TASK = "seldanix_task";
    static final String EXTRA_DATA = "seldanix_task_data";

    private static TaskDispatcher instance;
    private final Timer worker = new Timer("seldanix-dispatcher", true);
    /**
     * Used when no config is given: run about one minute from now, within a 15-minute window
     * (900000 ms).
     */
    private final TaskConfig defaultConfig = new TaskConfig.Builder().setDelay(60000L).setWindow(15 * 60 * 1000L).config;
    private Context context;

    public static synchronized TaskDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new TaskDispatcher();
        }
        // The application context is stored, and refreshed on every call.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * An intent that makes the dispatcher's service run the task with this data.
     */
    public Intent create(Class<? extends Task> taskClass, JsonBundle data) {
        return new Intent(context, TaskDispatcherService.class)
                .putExtra(EXTRA_TASK, taskClass.getName())
                .putExtra(EXTRA_DATA, data == null ? null : data.toString());
    }

    public void schedule(final Task task) {
        // Captured now, so a later getInstance call can't change the context this task runs with.
        final Context taskContext = context;
        worker.schedule(new TimerTask() {
            @Override
            public void run() {
                // A RuntimeException is logged rather than thrown, because an uncaught one would
                // kill the Timer thread and stop every later task.
                try {
                    task.run(taskContext);
                } catch (RuntimeException e) {
                    Logger.error("Task failed", new LogFields("task", task.getClass().getName(), "error", e.toString()));
                }
            }
        }, 0);
    }

    /**
     * Sets an alarm that runs the task; the same class and data replace their earlier alarm.
     */
    public void schedule(Class<? extends Task> taskClass, JsonBundle data, TaskConfig config) {
        if (config == null) {
            config = defaultConfig;
        }
        // Same class and same data text give the same request code, and FLAG_UPDATE_CURRENT then
        // updates the existing PendingIntent, so the new alarm replaces the earlier one; with null
        // data the hashed text is the class name followed by "null".
        int requestCode = (taskClass.getName() + data).hashCode();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                create(taskClass, data), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time with RTC, which does not wake a sleeping device; the alarm fires once it
        // next wakes.
        long triggerAt = System.currentTimeMillis() + config.delay;
        // From API 19, setWindow lets the system fire anywhere between triggerAt and triggerAt
        // plus the window; before that, set fires at triggerAt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC, triggerAt, config.window, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, triggerAt, pendingIntent);
        }
    }
}
