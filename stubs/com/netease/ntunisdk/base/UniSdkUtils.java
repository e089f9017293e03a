// Stand-in for the SDK host's logging helper (the host is not in this repository): logs through
// android.util.Log.
package com.netease.ntunisdk.base;

import android.util.Log;

public class UniSdkUtils {
    public static boolean isDebug = true;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
