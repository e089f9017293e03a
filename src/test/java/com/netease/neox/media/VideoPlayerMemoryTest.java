/*
 * Drives the memory-decoding player and its CodecState through Robolectric's extractor and codec
 * shadows. Each test registers a 4x2 avc track under a file path, with a pass-through decoder of
 * 12-byte buffers, so a decoded frame equals its sample bytes. ShadowImageMediaCodec then wraps
 * those bytes as an I420 image. Results are read from ShadowVideoPlayerBase's event list and from
 * lockVideoBuffer. Calls that might block are run through a helper that gives them two seconds on
 * a daemon thread.
 */
package com.netease.neox.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(MediaTestRunner.class)
@Config(instrumentedPackages = "com.netease.neox.media", shadows = {ShadowVideoPlayerBase.class, ShadowImageMediaCodec.class})
public class VideoPlayerMemoryTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowVideoPlayerBase.events.clear();
    }

    /** A 4x2 video whose samples are the given I420 bytes, 12 to a frame. */
    private String video(String name, byte[] samples) throws Exception {
        File video = new File(activity.getCacheDir(), name);
        // The file only has to exist; its track comes from the shadow extractor registered under
        // its path.
        Files.write(video.toPath(), new byte[]{1});
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        // A duration of 1,000,000 microseconds is what getDuration reports as 1000 ms.
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, samples);
        // 12 bytes is one 4x2 I420 frame: 8 luma bytes plus 2 U and 2 V. The lambda copies input
        // to output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(12, 12, (in, out) -> out.put(in)));
        return video.getPath();
    }

    private static void awaitEvent(String event, long ms) throws InterruptedException {
        // Polls every 10 ms for at most ms/10 rounds and returns quietly on timeout, so the
        // caller's own assertion reports the failure.
        for (long i = 0; i < ms / 10 && !ShadowVideoPlayerBase.events.contains(event); i++) {
            Thread.sleep(10);
        }
    }

    /** Whether the step returns within two seconds; a step that hangs is left behind. */
    private static boolean returns(FutureTask<?> step) throws Exception {
        Thread thread = new Thread(step);
        // A daemon thread that never finishes does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        thread.join(2000);
        return step.isDone();
    }

    @Test
    public void decodesAFrameIntoTheNv21BufferAndReportsCompletion() throws Exception {
        String video = video("memory.mp4", new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        VideoPlayerMemory player = new VideoPlayerMemory(activity);
        player.setHandle(3);
        assertTrue(player.open(video));
        assertEquals(1000, player.getDuration());
        player.prepareAndStart();
        assertTrue(player.isPlaying());
        awaitEvent("completion 3", 2000);
        // Preparation is reported before the size, and the size before completion.
        assertEquals(List.of("prepared 3", "size 3 4x2", "completion 3"), ShadowVideoPlayerBase.events);
        byte[] frame = player.lockVideoBuffer();
        // The Y bytes 0 to 7 pass through unchanged. The U pair (8, 9) and V pair (10, 11) are
        // interleaved V first, giving 10, 8, 11, 9.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 8, 11, 9}, frame);
        player.unlockVideoBuffer();
        assertEquals(4, player.getVideoWidth());
        player.destroy();
    }

    @Test
    public void terminateAndRestartReturnWithNoThreadOrAPausedOne() throws Exception {
        String video = video("paused.mp4", new byte[12]);
        CodecState codec = new CodecState(new VideoPlayerMemory(activity));
        assertTrue(codec.initialize(video, false));
        // The codec is initialized but never started, so terminate has no decoding thread to wait
        // for.
        assertTrue(returns(new FutureTask<>(codec::terminate, null)));

        assertTrue(codec.initialize(video, false));
        // Pausing before start means restart meets a thread that is running but paused, and it
        // must still return.
        codec.pauseCodec();
        codec.start();
        Thread.sleep(200);
        assertTrue(returns(new FutureTask<>(() -> {
            codec.restart();
            return null;
        })));
        codec.terminate();
    }

    @Test
    public void aFrameThatFailsToConvertLeavesTheBufferUnlocked() throws Exception {
        VideoPlayerMemory player = new VideoPlayerMemory(activity);
        // A 10-byte sample is two bytes short of a 4x2 I420 frame.
        assertTrue(player.open(video("short.mp4", new byte[10])));
        player.prepareAndStart();
        // Waits up to 2 s for the size callback to set the width, then gives the frame another 100
        // ms.
        for (int i = 0; i < 200 && player.getVideoWidth() == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        FutureTask<byte[]> lock = new FutureTask<>(() -> {
            byte[] frame = player.lockVideoBuffer();
            player.unlockVideoBuffer();
            return frame;
        });
        assertTrue(returns(lock));
        assertNotNull(lock.get());
    }

    /** Frames of 12 bytes, one every 200 ms; a seek lands on the frame at or before its time. */
    @Implements(MediaExtractor.class)
    public static class ShadowTimedMediaExtractor extends ShadowMediaExtractor {
        /**
         * Reads the parent shadow's private per-track read offsets by reflection; index 0 is the
         * only track.
         */
        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        @Implementation
        protected long getSampleTime() {
            // The byte offset divided by 12 is the frame index, and each frame lasts 200,000 us.
            // For example, offset 36 gives frame 3, at 600,000 us.
            return positions()[0] / 12 * 200_000L;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Rounds down to a whole frame. Seeking to 1,600,000 us gives frame 8 and offset 96,
            // leaving 2 of the 10 frames.
            positions()[0] = (int) (timeUs / 200_000L) * 12;
        }
    }

    @Test
    @Config(shadows = ShadowTimedMediaExtractor.class)
    public void aStopRightAfterStartEndsDecodingAndASeekPlaysOnAtOnce() throws Exception {
        VideoPlayerMemory player = new VideoPlayerMemory(activity);
        player.setHandle(4);
        // Ten 12-byte frames at 200 ms each make 2 s of paced playback.
        assertTrue(player.open(video("paced.mp4", new byte[10 * 12])));
        player.prepareAndStart();
        player.stop();
        assertFalse(ShadowVideoPlayerBase.events.contains("completion 4"));

        player.prepareAndStart();
        Thread.sleep(100);
        long seek = System.nanoTime();
        // A seek to 1600 ms lands on frame 8. Completion must then come within 1 s, which is less
        // than the 1.6 s skipped.
        player.seekTo(1600);
        awaitEvent("completion 4", 3000);
        assertTrue(ShadowVideoPlayerBase.events.contains("completion 4"));
        assertTrue(System.nanoTime() - seek < 1_000_000_000L);
        player.destroy();
    }

    @Test
    public void aFailedOpenLeavesNothingToPlay() {
        VideoPlayerMemory player = new VideoPlayerMemory(activity);
        // After the failed open, prepareAndStart must not start playback.
        assertFalse(player.open(new File(activity.getCacheDir(), "not_there.mp4").getPath()));
        player.prepareAndStart();
        assertFalse(player.isPlaying());
    }

    @Test
    public void convertsACroppedPaddedYuv420ImageToNv21() {
        // The luma plane is 6x4 with a row stride of 8, and each byte holds 10*row+col. Columns 6
        // and 7 stay zero as padding.
        byte[] y = new byte[32];
        byte[] u = new byte[16];
        byte[] v = new byte[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 6; col++) {
                y[row * 8 + col] = (byte) (10 * row + col);
            }
        }
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // Chroma has a pixel stride of 2, so samples sit at even offsets. U holds
                // 100+10*row+col and V holds 200+10*row+col.
                u[row * 8 + col * 2] = (byte) (100 + 10 * row + col);
                v[row * 8 + col * 2] = (byte) (200 + 10 * row + col);
            }
        }
        FakeImage image = new FakeImage(6, 4, FakeImage.plane(y, 8, 1), FakeImage.plane(u, 8, 2), FakeImage.plane(v, 8, 2));
        // The 4x2 crop takes Y rows 2-3 and columns 2-5 (22..25, 32..35), plus chroma row 1,
        // columns 1-2. That chroma gives U 111, 112 and V 211, 212, interleaved V first.
        image.setCropRect(new Rect(2, 2, 6, 4));
        byte[] nv21 = new byte[12];
        CodecState.convertYUV420ToNV21(image, nv21);
        assertEquals(Arrays.toString(new byte[]{22, 23, 24, 25, 32, 33, 34, 35, (byte) 211, 111, (byte) 212, 112}),
                Arrays.toString(nv21));
    }
}
