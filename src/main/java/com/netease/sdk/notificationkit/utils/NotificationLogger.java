/*
 * Sends the notification kit's messages to Android's debug log, one tag.
 */
package com.netease.sdk.notificationkit.utils;

import android.util.Log;

public class NotificationLogger {
    private static final String TAG = "NotificationKit";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
