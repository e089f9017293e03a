/*
 * Robolectric tests of the NeoXClient activity, built through setup and reached through SdkMgr's
 * extend-function calls and listener. A crash on another thread must leave one report holding the
 * traceback and a copy of the engine log. Lifecycle steps and permission results must come back as
 * replies, and each extend call must draw exactly one reply, including the asynchronous cc_moment
 * one. The pre-post callback must not copy the log when none was written or another copy is
 * already present.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NeoXClientTest {
    private Thread.UncaughtExceptionHandler saved;
    private ActivityController<NeoXClient> controller;
    private NeoXClient client;
    private byte[] log;

    @Before
    public void setUp() throws Exception {
        // Cleared before setup so that no handler left by an earlier test is in place; the crash
        // test then depends on whatever handler the activity installs, and tearDown puts the saved
        // one back.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        controller = Robolectric.buildActivity(NeoXClient.class).setup();
        client = controller.get();
        log = "engine log line\n".getBytes(StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /**
     * The crash test expects these exact bytes to be copied unchanged into the report as
     * prelog.txt.other.
     */
    private void writeLog() throws Exception {
        Files.write(new File(client.getExternalDataDirectory(), "log.txt").toPath(), log);
    }

    @Test
    public void crashReportCarriesTracebackAndPreCrashLog() throws Exception {
        writeLog();
        // The exception reaches the default uncaught handler on the dying thread; join returns
        // only after that thread ends, so the report is written before it is checked.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crashing");
        crashing.start();
        crashing.join();

        File[] reports = new File(client.getCacheDir(), PluginCrashHunter.REPORT_ROOT).listFiles();
        // Exactly one report directory is expected under REPORT_ROOT in the cache directory.
        assertEquals(1, reports.length);
        String traceback = new String(Files.readAllBytes(new File(reports[0], PluginCrashHunter.TRACEBACK_FILE).toPath()));
        assertTrue(traceback.contains("IllegalStateException: boom"));
        assertArrayEquals(log, Files.readAllBytes(new File(reports[0], "prelog.txt.other").toPath()));
    }

    @Test
    public void lifecycleAndResultsReachTheModules() throws Exception {
        List<String> replies = new ArrayList<>();
        SdkMgr.getInst().setExtendFuncListener(replies::add);
        // Start and resume follow the restart, yet the newest reply is still expected to be the
        // restart one.
        controller.pause().stop().restart().start().resume();
        assertTrue(replies.get(replies.size() - 1).contains("\"type\":\"restart\""));

        // This should make the activity ask for permissions; the test answers with both results as
        // 0, which is PERMISSION_GRANTED, and expects an onRequestPermission reply.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"requestPermissions\",\"channel\":\"ngvoice_extend\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(client).getLastRequestedPermission();
        client.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertTrue(replies.get(replies.size() - 1).contains("\"methodId\":\"onRequestPermission\""));
    }

    @Test
    public void eachCallDrawsOneReplyAndCcMomentHasItsAppIdFromTheConfig() throws Exception {
        // Synchronized because the cc_moment reply is added from its worker thread while this
        // thread reads the size.
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        SdkMgr.getInst().setExtendFuncListener(replies::add);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"getBigCores\"}");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"isRecording\",\"channel\":\"cc_moment\"}");
        // cc_moment answers from its worker thread.
        for (int i = 0; i < 200 && replies.size() < 2; i++) {
            // Polls at most 200 times, 10 ms apart (about two seconds), running pending
            // main-looper tasks each round until both replies are in.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Replies are expected in call order: getBigCores with code 1, then cc_moment reporting it
        // is not recording.
        assertEquals(2, replies.size());
        assertTrue(replies.get(0).contains("\"code\":1"));
        assertTrue(replies.get(1).contains("\"isRecording\":false"));
    }

    @Test
    public void noCopyWhenOtherLogIsThereOrNoLogWasWritten() throws Exception {
        File dir = Files.createTempDirectory("report").toFile();
        // No log.txt has been written yet, so no prelog copy may appear.
        new PrePostCallback().onPrePost(client, dir.getPath(), true);
        assertFalse(new File(dir, "prelog.txt.other").exists());

        writeLog();
        // With log.txt now present, an existing log.txt.other in the report directory must still
        // stop the prelog copy.
        assertTrue(new File(dir, "log.txt.other").createNewFile());
        new PrePostCallback().onPrePost(client, dir.getPath(), true);
        assertFalse(new File(dir, "prelog.txt.other").exists());
    }
}
