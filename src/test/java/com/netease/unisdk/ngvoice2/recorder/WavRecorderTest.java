/*
 * Checks that one WavRecorder can record twice. Each take must report at least one volume, and the
 * thread running its run loop must be gone after stopRecording. ShadowAudioRecord feeds constant
 * non-zero samples in place of a microphone. The live threads are captured at the start, so the
 * helper ignores threads that already existed.
 */
package com.netease.unisdk.ngvoice2.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Looper;

import com.netease.unisdk.ngvoice2.utils.AudioRecordConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class WavRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Whether a thread other than those given is running the recorder's volume loop. */
    private static boolean volumeThreadRuns(Set<Thread> others) {
        // Walks the stack of every live thread and matches a frame whose class is exactly
        // WavRecorder and whose method is run. Frames of nested or lambda classes have other class
        // names and do not match.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (!others.contains(thread.getKey()) && frame.getClassName().equals(WavRecorder.class.getName())
                        && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void oneRecorderReportsVolumesTwiceAndItsVolumeThreadEndsEachTime() throws Throwable {
        // Taken before recording starts, so any thread found later that is not in this set belongs
        // to the recorder.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fills the requested range with 50 and reports the full size as read,
                // giving steady input that is not silence.
                Arrays.fill(data, offset, offset + size, (byte) 50);
                return size;
            }
        });
        List<Integer> volumes = Collections.synchronizedList(new ArrayList<>());
        WavRecorder recorder = new WavRecorder(new AudioRecordConfig(MediaRecorder.AudioSource.MIC, 16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        for (int take = 0; take < 2; take++) {
            volumes.clear();
            assertTrue(recorder.startRecording(new File(folder.getRoot(), take + ".wav").getPath(), 1, 100, 0,
                    new WavRecorder.RecordVolumeCallback() {
                        @Override
                        public void onRecordVolume(int volume) {
                            volumes.add(volume);
                        }

                        @Override
                        public void onTimeOut(float recordTime) {
                        }
                    }));
            // Each pass moves the main looper's clock 20 ms and sleeps 5 ms, up to 200 passes.
            // Callbacks posted to the main looper and work on the recorder's own thread both get
            // time to run.
            for (int i = 0; i < 200 && volumes.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            assertFalse(volumes.isEmpty());
            recorder.stopRecording();
            // Waits up to 2 s in 10 ms steps for the volume thread to end. The check runs on both
            // takes, so a second start must not leave a thread behind either.
            for (int i = 0; i < 200 && volumeThreadRuns(others); i++) {
                Thread.sleep(10);
            }
            assertFalse(volumeThreadRuns(others));
        }
    }
}
