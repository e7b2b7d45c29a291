// Stand-in for Google Play services' Tasks, which is not served here: tasks finish at once.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    /**
     * Returns at once; the real await blocks and can throw.
     */
    public static <TResult> TResult await(Task<TResult> task) {
        return task.result;
    }
}
