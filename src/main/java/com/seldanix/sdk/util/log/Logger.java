/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag, appending the
 * fields, when given, in braces.
 */
package com.seldanix.sdk.util.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SeldaNix";

    private Logger() {
    }

    public static void debug(String message, LogFields fields) {
        // With fields ("url","x") the line reads "message {url=x}"; a null fields argument prints
        // as {null}.
        Log.d(TAG, message + " {" + fields + "}");
    }

    public static void info(String message, LogFields fields) {
        Log.i(TAG, message + " {" + fields + "}");
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, LogFields fields) {
        Log.w(TAG, message + " {" + fields + "}");
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, LogFields fields) {
        Log.e(TAG, message + " {" + fields + "}");
    }
}
