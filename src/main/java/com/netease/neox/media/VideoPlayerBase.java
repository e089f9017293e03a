/*
 * Holds the state shared by video players behind IVideoPlayer: the native handle, the owning
 * Activity, a rotation value, and the playback position saved across a stop and resume pair.
 * onStop pauses a playing player and records where it was, and onResume restarts it and seeks back
 * there. The static native methods are the hooks subclasses call to pass player events on to the
 * handle.
 */
package com.netease.neox.media;

import android.app.Activity;

public abstract class VideoPlayerBase implements IVideoPlayer {
    long m_handle = 0;
    Activity m_context;
    private int m_rotation = 0;
    private boolean m_is_playing_when_stop = false;
    private int m_playing_time = 0;

    public VideoPlayerBase(Activity context) {
        m_context = context;
    }

    @Override
    public int getRotation() {
        return m_rotation;
    }

    @Override
    public void setRotation(int fDegree) {
        m_rotation = fDegree;
    }

    @Override
    public void setHandle(long handle) {
        // Locked on this so that subclass callbacks, which read m_handle under the same lock, see
        // either the old handle or the new one; destroy sets it to 0 so later callbacks skip the
        // native calls.
        synchronized (this) {
            m_handle = handle;
        }
    }

    @Override
    public void destroy() {
        setHandle(0);
    }

    @Override
    public void onStop() {
        if (isPlaying()) {
            m_is_playing_when_stop = true;
            m_playing_time = getCurrentPosition();
            pause();
        }
    }

    @Override
    public void onResume() {
        if (m_is_playing_when_stop) {
            start();
            seekTo(m_playing_time);
        }
        // Cleared even when nothing was playing, so a second resume does nothing.
        m_is_playing_when_stop = false;
    }

    public static native void nativeOnCompletion(long handle);

    public static native void nativeOnError(long handle, int what, int extra);

    public static native void nativeOnPrepared(long handle);

    public static native void nativeOnSeekComplete(long handle);

    public static native void nativeOnVideoSizeChanged(long handle, int width, int height);

    /*native function*/
    public static native void nativeRotate(float[] mat, int rotation);
}
