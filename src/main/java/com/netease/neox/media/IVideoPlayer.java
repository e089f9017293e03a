/*
 * Native code holds a player through these calls: it opens a path, prepares, starts, pauses, seeks
 * and stops it, and polls its position, duration, size and state.
 */
package com.netease.neox.media;

/**
 * A video player that the engine's native code creates and drives.
 */
public interface IVideoPlayer {
    int getRotation();

    void setRotation(int fDegree);

    void setHandle(long handle);

    void destroy();

    void onStop();

    void onResume();

    boolean open(String video_path);

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    boolean isLooping();

    void setLooping(boolean looping);

    boolean isPlaying();

    boolean isSeeking();

    void pause();

    void prepare();

    void reset();

    /**
     * msec counts milliseconds; VideoPlayerMemory hands it to its codecs as microseconds.
     */
    void seekTo(int msec);

    void start();

    void stop();

    void prepareAndStart();

    void setVolume(float volume);
}
