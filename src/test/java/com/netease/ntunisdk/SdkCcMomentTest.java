/*
 * Tests the CC recording and video-editing module through SdkHost, with APPID set to "cc-app".
 * Replies may come from worker or main threads, so they are gathered in a synchronized list. They
 * are awaited by methodId while the main looper is idled. Assertions read the shared recorder for
 * that app id. They check how quality and crop are mapped, how the media projection flag is set
 * and refused, and how the microphone permission is handled. Without APPID, the module answers
 * nothing.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Looper;

import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.ntunisdk.base.SdkHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SdkCcMomentTest {
    private Activity activity;
    private SdkHost host;
    private CCRecorder recorder;
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new SdkHost(activity);
        host.addModule(new SdkCcMoment(activity));
        host.setExtendFuncListener(replies::add);
        host.setPropStr("APPID", "cc-app");
        host.init(code -> { });
        // Recorder assertions read this instance, so they rely on it being the one the module
        // drives.
        recorder = CCRecorder.SharedCCRecorder("cc-app");
    }

    @After
    public void tearDown() {
        // Stops any recording a test left running, so the shared recorder starts the next test
        // idle.
        recorder.stopRecord();
    }

    private JSONObject await(String methodId) throws Exception {
        // Up to 200 rounds, each idling the main looper and then sleeping 10 ms, about 2 s in all.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The lock guards iteration over the synchronized list. The matched reply is removed,
            // and the method returns at once, so the loop never goes on over a changed list.
            synchronized (replies) {
                for (String reply : replies) {
                    JSONObject json = new JSONObject(reply);
                    if (methodId.equals(json.optString("methodId"))) {
                        // Removing the match lets a later await with the same methodId find the
                        // next reply.
                        replies.remove(reply);
                        return json;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + methodId + " in " + replies);
    }

    @Test
    public void startRecordWithPermissionMapsQualityAndRegion() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = new File(activity.getCacheDir(), "rec.mp4").getPath();
        host.ntExtendFunc("{\"methodId\":\"startRecord\",\"quality\":0,\"fileOutput\":\"" + path
                + "\",\"cropRegion\":{\"x\":0.1,\"y\":0.2,\"width\":0.9,\"height\":0.8}}");
        assertTrue(await("startRecord").getBoolean("result"));
        assertEquals(path, recorder.getMoviePath());
        // Request quality 0 becomes recorder quality 1; quality 4 becomes 2 further down.
        assertEquals(1, recorder.getQuality());
        // x and y become left and top, while the width and height values become right and bottom.
        assertEquals(new RectF(0.1f, 0.2f, 0.9f, 0.8f), recorder.getRecordRect());

        host.ntExtendFunc("{\"methodId\":\"isRecording\"}");
        assertTrue(await("isRecording").getBoolean("isRecording"));

        host.setPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 1);
        host.ntExtendFunc("{\"methodId\":\"stopRecord\"}");
        assertFalse(recorder.isRecording());
        // stopRecord resets the projection flag from 1 to 0.
        assertEquals(0, host.getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", -1));

        host.ntExtendFunc("{\"methodId\":\"startRecord\",\"quality\":4,\"fileOutput\":\"" + path + "\"}");
        await("startRecord");
        assertEquals(2, recorder.getQuality());
        // With no cropRegion, no record rectangle is set.
        assertEquals(null, recorder.getRecordRect());
        recorder.stopRecord();

        // With the flag already at 1, startRecord refuses with an error and does not record.
        host.setPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 1);
        host.ntExtendFunc("{\"methodId\":\"startRecord\",\"quality\":4}");
        assertEquals("media projection is in used.", await("startRecord").getString("error"));
        assertFalse(recorder.isRecording());
    }

    @Test
    public void startRecordAsksTheKitForTheMicrophone() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.ntExtendFunc("{\"methodId\":\"startRecord\",\"quality\":4}");
        // With the microphone denied, startRecord asks the activity for RECORD_AUDIO alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        // The denied result is passed back through the host to finish the pending start.
        host.sdkOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject denied = await("startRecord");
        assertEquals("permission denied", denied.getString("error"));
        assertFalse(recorder.isRecording());

        host.ntExtendFunc("{\"methodId\":\"startRecord\",\"quality\":4}");
        request = shadowOf(activity).getLastRequestedPermission();
        // Granting on the second request lets recording start.
        host.sdkOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(await("startRecord").getBoolean("result"));
        assertTrue(recorder.isRecording());
    }

    @Test
    public void editorCallsAnswerFromTheWorkerAndMainThreads() throws Exception {
        File input = new File(activity.getCacheDir(), "in.mp4");
        Files.write(input.toPath(), new byte[]{1, 2, 3});
        File output = new File(activity.getCacheDir(), "out.mp4");
        host.ntExtendFunc("{\"methodId\":\"trimVideo\",\"fileInput\":\"" + input + "\",\"fileOutput\":\"" + output
                + "\",\"start\":2000,\"end\":5000}");
        // Trimming the 2000 to 5000 ms range reports 0 and writes the output file.
        assertEquals(0, await("trimVideo").getInt("result"));
        assertTrue(output.isFile());

        host.ntExtendFunc("{\"methodId\":\"mergeVideo\",\"fileInputs\":[\"" + input + "\",\"/no/such.mp4\"],\"fileOutput\":\"" + output + "\"}");
        // One missing input is enough for the merge to fail.
        assertFalse(await("mergeVideo").getBoolean("result"));

        host.ntExtendFunc("{\"methodId\":\"mixAudio\",\"param\":{\"video_path\":\"" + input + "\"}}");
        // The message lists the parameters missing from param.
        assertEquals("'audio_path,save_path,video_volume,audio_volume,start_time,end_time,loop,is_volume_ratio,"
                + "video_volume_ratio,audio_volume_ratio' not found", await("mixAudio").getString("msg"));

        host.ntExtendFunc("{\"methodId\":\"transcodeVideo\",\"fileInput\":\"" + input + "\",\"fileOutput\":\"" + output + "\"}");
        // Transcoding answers through an onTranscodeCompleted reply, with code 0.
        assertEquals(0, await("onTranscodeCompleted").getInt("code"));
    }

    @Test
    public void withoutAppIdEveryCallIsDropped() throws Exception {
        // This host never gets APPID, unlike the one built in setUp.
        SdkHost bare = new SdkHost(activity);
        bare.addModule(new SdkCcMoment(activity));
        bare.setExtendFuncListener(replies::add);
        bare.init(code -> { });
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bare.ntExtendFunc("{\"methodId\":\"startRecord\",\"quality\":4}");
        bare.ntExtendFunc("{\"methodId\":\"isRecording\"}");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after waiting and idling the main looper, neither call has produced a reply.
        assertTrue(replies.isEmpty());
    }
}
