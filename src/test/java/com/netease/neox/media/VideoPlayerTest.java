/*
 * Tests the MediaPlayer-backed players against Robolectric's ShadowMediaPlayer. Every data source
 * reports 2000 ms there, and idling the main looper moves the fake playback along. Native
 * callbacks are checked through ShadowVideoPlayerBase's event list. The windowed player's layout
 * is checked by reading its view's layout params.
 */
package com.netease.neox.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(MediaTestRunner.class)
@Config(instrumentedPackages = "com.netease.neox.media", shadows = ShadowVideoPlayerBase.class)
public class VideoPlayerTest {
    private Activity activity;
    private File video;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowVideoPlayerBase.events.clear();
        // Every source lasts 2000 ms, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        video = new File(activity.getCacheDir(), "intro.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaPlayerEventsReachNativeCodeOnlyWithAHandle() {
        VideoPlayerMP player = new VideoPlayerMP(activity);
        assertFalse(player.open("movies/missing.mp4"));
        assertTrue(new VideoPlayerMP(activity).open("downfilereader/orbit_test.txt"));
        assertTrue(player.open(video.getPath()));
        // The handle is set after open, so every recorded event carries 9.
        player.setHandle(9);
        player.prepareAndStart();
        idle();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());

        player.seekTo(500);
        assertTrue(player.isSeeking());
        idle();
        assertFalse(player.isSeeking());
        player.onVideoSizeChanged(player.m_player, 640, 480);
        // The same size reported twice appears only once in the expected events.
        player.onVideoSizeChanged(player.m_player, 640, 480);
        player.start();
        // Three seconds of idling runs past the 2000 ms end from the 500 ms seek point, so
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("prepared 9", "seek 9", "size 9 640x480", "completion 9"), ShadowVideoPlayerBase.events);
        // An unhandled error is followed by MediaPlayer's own completion.
        shadowOf(player.m_player).invokeErrorListener(1, 0);
        // The first four events are the ones asserted above.
        assertEquals(List.of("error 9 1", "completion 9"), ShadowVideoPlayerBase.events.subList(4, 6));

        player.destroy();
        player.onCompletion(null);
        player.onPrepared(null);
        // After destroy, callbacks add nothing, so the count stays at the six already seen.
        assertEquals(6, ShadowVideoPlayerBase.events.size());
    }

    @Test
    public void windowedPlayerLaysOutByScaleMode() {
        VideoPlayerWindowed player = new VideoPlayerWindowed(activity);
        assertTrue(player.open(video.getPath()));
        // Sets the video size directly on the shadow, since nothing is decoded.
        ReflectionHelpers.setField(shadowOf(player.m_player), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(player.m_player), "videoHeight", 480);
        player.setVideoPlayerSize(10, 20, 1000, 1000);
        assertEquals(new Rect(10, 20, 1010, 1020), player.getVideoPlayerSize());
        assertFalse(player.isVideoPlayerFullScreen());

        player.setScaleMode(VideoPlayerWindowed.SM_SHOW_ALL);
        idle();
        ViewGroup.LayoutParams params = textureView(player).getLayoutParams();
        // SHOW_ALL fits 640x480 inside 1000x1000: the width is 1000 and the height 1000*480/640 =
        // 750.
        assertEquals(1000, params.width);
        assertEquals(750, params.height);
        player.setScaleMode(VideoPlayerWindowed.SM_NO_BORDER);
        // 7 is not a mode, and getScaleMode still reports NO_BORDER.
        player.setScaleMode(7);
        idle();
        assertEquals(VideoPlayerWindowed.SM_NO_BORDER, player.getScaleMode());
        params = textureView(player).getLayoutParams();
        // NO_BORDER fills the box: the height is 1000 and the width 1000*640/480 = 1333.3, kept as
        // 1333.
        assertEquals(1333, params.width);
        assertEquals(1000, params.height);

        player.requestVideoPlayerFullScreen();
        assertTrue(player.isVideoPlayerFullScreen());
    }

    private static android.view.View textureView(VideoPlayerWindowed player) {
        return ReflectionHelpers.getField(player, "m_view");
    }
}
