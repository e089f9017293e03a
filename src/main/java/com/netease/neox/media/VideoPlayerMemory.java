package com.netease.neox.media;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Decodes the video with MediaCodec into an NV21 frame buffer that the engine reads with
 * lockVideoBuffer/unlockVideoBuffer, and plays the audio track, if there is one, through an
 * AudioTrack. One CodecState per track; the video codec gives the clock, size and duration.
 */
public class VideoPlayerMemory extends VideoPlayerBase {
    /**
     * Both codecs report back to this player, which turns their events into native callbacks.
     */
    private final CodecState m_video = new CodecState(this);
    private final CodecState m_audio = new CodecState(this);
    private String m_path = null;
    private boolean m_has_audio = false;
    private volatile boolean m_playing = false;
    private volatile boolean m_looping = false;
    private volatile boolean m_seeking = false;

    public VideoPlayerMemory(Activity context) {
        super(context);
    }

    /** A file path or an absolute URI that MediaExtractor reads. */
    @Override
    public boolean open(String video_path) {
        // Any current playback is torn down first, so reopening always starts from a stopped
        // state.
        terminate();
        m_path = video_path;
        if (!initialize()) {
            // Nothing to play: as after reset, start does nothing.
            m_path = null;
            return false;
        }
        return true;
    }

    /** Opens the codecs again after stop; an open codec is left as it is. */
    private boolean initialize() {
        // The video track is required: without it open fails and nothing is played.
        if (m_path == null || !m_video.initialize(m_path, false)) {
            return false;
        }
        // A video without an audio track still plays.
        m_has_audio = m_audio.initialize(m_path, true);
        return true;
    }

    private void terminate() {
        // The flags are cleared before the codecs go down, so isPlaying is already false while
        // they stop.
        m_playing = false;
        m_seeking = false;
        m_video.terminate();
        m_audio.terminate();
    }

    @Override
    public void prepare() {
        if (initialize()) {
            // Each native callback checks the handle under the player's lock; zero means no native
            // peer, and the event is dropped.
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnPrepared(m_handle);
                }
            }
        }
    }

    @Override
    public void prepareAndStart() {
        prepare();
        start();
    }

    @Override
    public void start() {
        // A no-op while already playing, or with nothing opened since the last reset or failed
        // open.
        if (m_playing || m_path == null) {
            return;
        }
        m_playing = true;
        startCodec(m_video);
        if (m_has_audio) {
            startCodec(m_audio);
        }
    }

    private static void startCodec(CodecState codec) {
        // A paused codec resumes where it stopped; one that never ran, or was terminated, starts
        // afresh.
        if (codec.isRunning()) {
            codec.resumeCodec();
        } else {
            codec.start();
        }
    }

    @Override
    public void pause() {
        m_playing = false;
        m_video.pauseCodec();
        m_audio.pauseCodec();
    }

    @Override
    public void seekTo(int msec) {
        m_seeking = true;
        // Milliseconds become microseconds, done in long so large values can't overflow int: 1500
        // gives 1,500,000. triggerOnSeekComplete clears m_seeking.
        m_video.seekTo(msec * 1000L);
        if (m_has_audio) {
            m_audio.seekTo(msec * 1000L);
        }
    }

    @Override
    public void stop() {
        // Unlike reset, stop keeps the path and looping, so prepare can reopen the codecs.
        terminate();
    }

    @Override
    public void reset() {
        terminate();
        m_path = null;
        m_looping = false;
    }

    @Override
    public void destroy() {
        super.destroy();
        terminate();
    }

    @Override
    public int getCurrentPosition() {
        // The start time is in microseconds of System.nanoTime; zero or less means the video
        // hasn't started, so the position is 0.
        long start = m_video.getStartTime();
        if (start <= 0) {
            return 0;
        }
        // Elapsed microseconds become milliseconds and are capped at the duration: started
        // 2,500,000 µs ago gives 2500.
        return (int) Math.min((System.nanoTime() / 1000L - start) / 1000L, m_video.getDuration());
    }

    @Override
    public int getDuration() {
        return (int) m_video.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return m_video.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return m_video.getVideoHeight();
    }

    @Override
    public boolean isLooping() {
        return m_looping;
    }

    @Override
    public void setLooping(boolean looping) {
        m_looping = looping;
    }

    @Override
    public boolean isPlaying() {
        return m_playing;
    }

    @Override
    public boolean isSeeking() {
        return m_seeking;
    }

    @Override
    public void setVolume(float volume) {
        m_audio.setVolume(volume, volume);
    }

    public byte[] lockVideoBuffer() {
        return m_video.lockVideoBuffer();
    }

    public void unlockVideoBuffer() {
        m_video.unlockVideoBuffer();
    }

    public int getColorFormat() {
        return m_video.getColorFormat();
    }

    void triggerOnError() {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnError(m_handle, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    void triggerOnVideoSizeChanged(int width, int height) {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnVideoSizeChanged(m_handle, width, height);
            }
        }
    }

    void triggerOnSeekComplete() {
        // m_seeking is cleared before the callback, so native code already sees isSeeking false
        // when it runs.
        m_seeking = false;
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnSeekComplete(m_handle);
            }
        }
    }

    /**
     * Called on the video codec's thread at the end of the stream. Looping restarts both codecs
     * from another thread, since a codec's restart joins its own thread.
     */
    void triggerOnCompletion() {
        if (m_looping) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The video restarts before the audio; an interrupt stops the loop there,
                        // with the interrupt flag set again.
                        m_video.restart();
                        if (m_has_audio) {
                            m_audio.restart();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }).start();
            return;
        }
        // Without looping, isPlaying turns false before native code hears of the completion.
        m_playing = false;
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnCompletion(m_handle);
            }
        }
    }
}
