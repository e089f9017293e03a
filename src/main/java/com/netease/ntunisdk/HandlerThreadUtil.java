package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * The one worker thread that the modules' background work runs on, started on first use.
 */
public class HandlerThreadUtil {
    private static HandlerThread sWorkerThread;

    /**
     * Synchronized so that two first callers can't start two threads; nothing here ever quits the
     * thread.
     */
    public static synchronized HandlerThread getWorkerThread() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("ntunisdk-worker");
            sWorkerThread.start();
        }
        return sWorkerThread;
    }
}
