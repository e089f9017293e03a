package com.netease.sdk.notificationkit.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Texts for the download notification: resource strings, sizes and speeds.
 */
public class NotificationUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /** A byte count in the largest unit that keeps it at 1 or more: 1536 gives "1.50KB". */
    public static String getTransformSize(long bytes) {
        if (bytes < 1024) {
            // Below 1024 there are no decimals: 512 gives "512B"; negative counts show as "0B".
            return Math.max(bytes, 0) + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        // The scale stops at TB, so larger counts stay in TB: 2^51 bytes gives "2048.00TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }

    /** The average speed since startTimeMs, per second. */
    public static String getInternetSpeed(long bytes, long startTimeMs) {
        return perSecond(bytes, System.currentTimeMillis() - startTimeMs);
    }

    /** The speed over the last interval, per second. */
    public static String getInternetSpeed(long previousBytes, long bytes, long intervalMs) {
        // A count that went down gives a negative difference, shown as "0B".
        return perSecond(bytes - previousBytes, intervalMs);
    }

    private static String perSecond(long bytes, long ms) {
        // A zero or negative interval gives "0B"; 3,145,728 bytes over 2000 ms gives 1,572,864 per
        // second, "1.50MB".
        return getTransformSize(ms <= 0 ? 0 : bytes * 1000 / ms);
    }
}
