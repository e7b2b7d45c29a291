// Stand-in for Google Play services' Task, which is not served here: holds a finished result.
package com.google.android.gms.tasks;

/**
 * Unlike the real Task, has no getResult or listeners.
 */
public class Task<TResult> {
    final TResult result;

    Task(TResult result) {
        this.result = result;
    }
}
