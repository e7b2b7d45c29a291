/*
 * Started by alarms that TaskDispatcher sets. It builds the named Task class by reflection,
 * attaches the parsed data and queues the task on the dispatcher's worker thread.
 */
package com.seldanix.sdk.dispatch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;

/**
 * Makes the task an intent of TaskDispatcher.create names and hands it to the dispatcher.
 */
public class TaskDispatcherService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String taskName = intent.getStringExtra(TaskDispatcher.EXTRA_TASK);
        try {
            // The class needs a public no-argument constructor; a missing class, or one that is
            // not a Task, lands in the catch and is only logged.
            Task task = (Task) Class.forName(taskName).newInstance();
            String data = intent.getStringExtra(TaskDispatcher.EXTRA_DATA);
            // Data from TaskDispatcher.create is a bundle's JSON object text, so parse gives a
            // JsonBundle; array text would give an ObjectList and fail the cast, which is caught
            // below.
            task.data = data == null ? null : (JsonBundle) JsonBundle.parse(data);
            TaskDispatcher.getInstance(this).schedule(task);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.error("Task could not be made", new LogFields("task", taskName, "error", e.toString()));
        }
        // If the process is killed, the system does not restart the service to redeliver the
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
