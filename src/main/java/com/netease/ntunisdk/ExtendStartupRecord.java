package com.netease.ntunisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records each time the app comes to the front: when, whether it was a start or a restart, and how
 * many of each there have been.
 */
public class ExtendStartupRecord {
    public static final String TYPE_START = "start";
    public static final String TYPE_RESTART = "restart";

    /**
     * Static, so the counts cover the whole process, not one activity instance.
     */
    private static boolean sRestarted = false;
    private static long sTime = 0;
    private static String sType = "";
    private static int sStartCount = 0;
    private static int sRestartCount = 0;

    /** The activity restarted; the next rewrite records a restart. */
    public static synchronized void onRestart() {
        sRestarted = true;
    }

    /** Records that the app came to the front now. */
    public static synchronized void rewrite() {
        sTime = System.currentTimeMillis();
        // The restart flag covers just one rewrite: onRestart followed by two rewrites counts one
        // restart and then one start.
        if (sRestarted) {
            sType = TYPE_RESTART;
            sRestartCount++;
        } else {
            sType = TYPE_START;
            sStartCount++;
        }
        sRestarted = false;
    }

    public static synchronized JSONObject toJson() throws JSONException {
        // Before any rewrite the record is time 0, type "" and both counts 0.
        JSONObject record = new JSONObject();
        record.put("time", sTime);
        record.put("type", sType);
        record.put("startCount", sStartCount);
        record.put("restartCount", sRestartCount);
        return record;
    }
}
