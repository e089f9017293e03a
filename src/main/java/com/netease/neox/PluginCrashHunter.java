package com.netease.neox;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The crash-report plug-in. On an uncaught exception it writes the report (the traceback) into a
 * new temp directory under the app's cache directory, lets the pre-post listener add its files,
 * then hands the crash on to the handler that was there before. Sending the report to the crash
 * service is that service's work: the report stays in its directory.
 */
public class PluginCrashHunter {
    public static final String REPORT_ROOT = "crashhunter";
    public static final String TRACEBACK_FILE = "traceback.txt";

    /**
     * tempLogDir is the new report directory, where the listener's files go beside the traceback;
     * the hunter always passes needTraceback as true.
     */
    public interface IPrePostListener {
        void onPrePost(Activity activity, String tempLogDir, boolean needTraceback);
    }

    public static void start(final Activity activity, final IPrePostListener listener) {
        // The handler in place before is kept and called last, so calling start twice chains two
        // hunters, each writing its own report.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // Named by the time in milliseconds, so each crash gets its own directory
                    // unless two land in the same millisecond.
                    File dir = new File(activity.getCacheDir(), REPORT_ROOT + "/" + System.currentTimeMillis());
                    // mkdirs is false for a directory that already exists, hence the second test;
                    // if neither holds, no report is written and the listener isn't called.
                    if (dir.mkdirs() || dir.isDirectory()) {
                        try (PrintStream out = new PrintStream(new FileOutputStream(new File(dir, TRACEBACK_FILE)))) {
                            out.println("thread: " + thread.getName());
                            throwable.printStackTrace(out);
                        }
                        if (listener != null) {
                            listener.onPrePost(activity, dir.getAbsolutePath(), true);
                        }
                    }
                } catch (IOException e) {
                    // A failed write is only logged; the crash is still handed on below.
                    NXLog.logException(e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
