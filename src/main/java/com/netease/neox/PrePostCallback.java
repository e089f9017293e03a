/*
 * When a traceback is needed, copies the running client's log.txt from its external data directory
 * into the temporary log directory as prelog.txt.other. It does nothing if log.txt.other is
 * already there, if the activity is not a NeoXClient, or if the source log is missing.
 */
package com.netease.neox;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PrePostCallback implements PluginCrashHunter.IPrePostListener {
    @Override
    public void onPrePost(Activity activity, String tempLogDir, boolean needTraceback) {
        if (!needTraceback) {
            return;
        }
        // An existing log.txt.other means a log is already collected, so nothing is copied.
        String otherLogPath = tempLogDir + "/log.txt.other";
        File otherLogFile = new File(otherLogPath);
        if (otherLogFile.exists()) {
            return;
        }
        if (!(activity instanceof NeoXClient)) {
            return;
        }
        NeoXClient neoXClient = (NeoXClient) activity;
        String logSrc = neoXClient.getExternalDataDirectory() + "/log.txt";
        File fileSrc = new File(logSrc);
        if (!fileSrc.exists()) {
            return;
        }
        String apassLogPath = tempLogDir + "/prelog.txt.other";
        File apassLogFile = new File(apassLogPath);
        try {
            // Copy errors are only printed, so a partly written prelog.txt.other can remain.
            apassLogFile.createNewFile();
            try (InputStream inputStream = new FileInputStream(fileSrc);
                 OutputStream outputStream = new FileOutputStream(apassLogFile)) {
                byte[] buf = new byte[1024];
                int c;
                // read returns -1 at end of file, which ends the loop.
                while ((c = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
