package com.netease.unisdk.ngvoice2.utils;

import android.content.Context;

import java.io.File;

public class StorageUtil {
    private static final String VOICE_DIR = "ngvoice";

    /**
     * The voice directory: in the app's external files directory when it has minFreeBytes free,
     * else in its internal files directory; null when neither has the room.
     */
    public static File getFileDir(Context context, long minFreeBytes) {
        // External storage is tried first. getExternalFilesDir returns null when shared storage is
        // unavailable, hence the null skip below.
        File[] roots = {context.getExternalFilesDir(null), context.getFilesDir()};
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            File dir = new File(root, VOICE_DIR);
            // With a minFreeBytes of 0, any directory that exists or can be made is accepted.
            if ((dir.isDirectory() || dir.mkdirs()) && dir.getUsableSpace() >= minFreeBytes) {
                return dir;
            }
        }
        return null;
    }
}
