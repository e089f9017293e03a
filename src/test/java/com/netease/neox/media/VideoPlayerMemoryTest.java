package com.netease.neox.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(MediaTestRunner.class)
@Config(instrumentedPackages = "com.netease.neox.media", shadows = {ShadowVideoPlayerBase.class, ShadowImageMediaCodec.class})
public class VideoPlayerMemoryTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowVideoPlayerBase.events.clear();
    }

    @Test
    public void decodesAFrameIntoTheNv21BufferAndReportsCompletion() throws Exception {
        File video = new File(activity.getCacheDir(), "memory.mp4");
        Files.write(video.toPath(), new byte[]{1});
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        byte[] i420 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, i420);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(12, 12, (in, out) -> out.put(in)));

        VideoPlayerMemory player = new VideoPlayerMemory(activity);
        player.setHandle(3);
        assertTrue(player.open(video.getPath()));
        assertEquals(1000, player.getDuration());
        player.prepareAndStart();
        assertTrue(player.isPlaying());
        for (int i = 0; i < 100 && !ShadowVideoPlayerBase.events.contains("completion 3"); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("prepared 3", "size 3 4x2", "completion 3"), ShadowVideoPlayerBase.events);
        byte[] frame = player.lockVideoBuffer();
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 8, 11, 9}, frame);
        player.unlockVideoBuffer();
        assertEquals(4, player.getVideoWidth());
        player.destroy();
    }

    @Test
    public void aFailedOpenLeavesNothingToPlay() {
        VideoPlayerMemory player = new VideoPlayerMemory(activity);
        assertFalse(player.open(new File(activity.getCacheDir(), "not_there.mp4").getPath()));
        player.prepareAndStart();
        assertFalse(player.isPlaying());
    }

    @Test
    public void convertsACroppedPaddedYuv420ImageToNv21() {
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
                u[row * 8 + col * 2] = (byte) (100 + 10 * row + col);
                v[row * 8 + col * 2] = (byte) (200 + 10 * row + col);
            }
        }
        FakeImage image = new FakeImage(6, 4, FakeImage.plane(y, 8, 1), FakeImage.plane(u, 8, 2), FakeImage.plane(v, 8, 2));
        image.setCropRect(new Rect(2, 2, 6, 4));
        byte[] nv21 = new byte[12];
        CodecState.convertYUV420ToNV21(image, nv21);
        assertEquals(Arrays.toString(new byte[]{22, 23, 24, 25, 32, 33, 34, 35, (byte) 211, 111, (byte) 212, 112}),
                Arrays.toString(nv21));
    }
}
