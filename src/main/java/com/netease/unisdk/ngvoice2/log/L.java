/*
 * Logging wrapper: debug lines reach logcat only after setDebug(true), while error lines are
 * written regardless.
 */
package com.netease.unisdk.ngvoice2.log;

import android.util.Log;

public class L {
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Dropped silently while sDebug is false, which is its starting value.
     */
    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
