// Stand-in for the downloader's outside helper library DownFileReader (not in this repository and
// not served): copies the files the app ships in assets/downfilereader into the app's files
// directory, and shows the files of a directory with their names and sizes in a dialog.
package com.dev.fileread;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DownFileReader {
    private static final String TAG = "DownFileReader";
    private static final String ASSET_DIR = "downfilereader";

    public static void copy(Context ctx) {
        try {
            String[] names = ctx.getAssets().list(ASSET_DIR);
            for (String name : names == null ? new String[0] : names) {
                try (InputStream in = ctx.getAssets().open(ASSET_DIR + "/" + name);
                     OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), name))) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "copy failed", e);
        }
    }

    /** Shows the files of dir; null means the files directory that copy() fills. */
    public static void show(Context ctx, String dir) {
        File[] files = (dir == null ? ctx.getFilesDir() : new File(dir)).listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        String[] items = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            items[i] = files[i].getName() + " (" + files[i].length() + " bytes)";
        }
        new AlertDialog.Builder(ctx).setTitle(TAG).setItems(items, null).setPositiveButton(android.R.string.ok, null).show();
    }
}
