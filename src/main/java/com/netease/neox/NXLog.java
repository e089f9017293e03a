/*
 * Sends the client's messages to Android's log under a single tag, errors included.
 */
package com.netease.neox;

import android.util.Log;

/**
 * The client's log, over android.util.Log.
 */
public class NXLog {
    private static final String TAG = "NeoX";

    public static void i(int level, String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Logs the whole stack trace, causes included, as one error entry.
     */
    public static void logException(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
