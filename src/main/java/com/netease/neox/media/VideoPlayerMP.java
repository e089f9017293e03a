/*
 * Plays video through an Android MediaPlayer and reports its events to a native handle. open picks
 * a data source by trying an absolute URI, then an existing file, then an asset. The playback
 * controls post their work to the UI thread with runOnUiThread, so they return before the work
 * runs. MediaPlayer callbacks take the lock on this and forward only while the handle is nonzero.
 * A counter tracks seeks that have not finished, and a flag set by prepareAndStart tells
 * onPrepared to start playback.
 */
package com.netease.neox.media;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoPlayerMP extends VideoPlayerBase implements MediaPlayer.OnPreparedListener
        , MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener
        , MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {

    /**
     * Last size passed to native code, so onVideoSizeChanged forwards only real changes; reset and
     * destroy zero it so the next reported size is forwarded again.
     */
    private int m_width = 0;
    private int m_height = 0;
    MediaPlayer m_player = null;
    /**
     * Set on the UI thread by prepare (false) and prepareAndStart (true), then read and cleared in
     * onPrepared.
     */
    private boolean m_start_after_prepare = false;
    /**
     * Seeks issued by seekTo that have not yet reported completion; atomic because isSeeking may
     * read it from any thread.
     */
    private AtomicInteger m_seeking_count = new AtomicInteger(0);

    public VideoPlayerMP(Activity context) {
        super(context);
        m_context = context;
        m_player = new MediaPlayer();
        AudioAttributes.Builder audio_attributes = new AudioAttributes.Builder();
        audio_attributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        m_player.setAudioAttributes(audio_attributes.build());

        // This object receives all five MediaPlayer callbacks, and each one forwards to the native
        // handle.
        m_player.setOnPreparedListener(this);
        m_player.setOnCompletionListener(this);
        m_player.setOnVideoSizeChangedListener(this);
        m_player.setOnSeekCompleteListener(this);
        m_player.setOnErrorListener(this);
    }

    @Override
    public boolean open(String video_path) {
        // Stays false if any step throws; the exception is printed and open returns false.
        boolean is_set_data_src = false;
        if (m_player != null) {
            try{
                // The do-while(false) lets each successful source break out, so the later
                // fallbacks are skipped.
                do {
                    // uri path
                    Uri uri = Uri.parse(video_path);
                    if (uri != null) {
                        if (uri.isAbsolute()) {
                            m_player.setDataSource(m_context, uri);
                            is_set_data_src = true;
                            break;
                        }
                    }
                    // file path
                    File temp_file = new File(video_path);
                    if (temp_file.exists()) {
                        // The stream is closed in the finally block once its descriptor has been
                        // handed to the player.
                        FileInputStream fis = new FileInputStream(temp_file);
                        try {
                            m_player.setDataSource(fis.getFD());
                        } finally {
                            fis.close();
                        }
                        is_set_data_src = true;
                        break;
                    }
                    // asset path
                    AssetFileDescriptor asset_fildes =  m_context.getAssets().openFd(video_path);
                    try {
                        // The offset and length pick out the asset's bytes within the package file
                        // that the descriptor points into.
                        m_player.setDataSource(asset_fildes.getFileDescriptor(), asset_fildes.getStartOffset(), asset_fildes.getLength());
                    } finally {
                        // The player keeps its own copy of the descriptor.
                        asset_fildes.close();
                    }
                    is_set_data_src = true;
                } while (false);
            }catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch(IllegalStateException e) {
                e.printStackTrace();
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return is_set_data_src;
    }

    @Override
    public int getCurrentPosition() {
        // A local copy, so a destroy that nulls m_player between the check and the call cannot
        // cause a NullPointerException.
        MediaPlayer player = m_player;
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        MediaPlayer player = m_player;
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public int getVideoWidth() {
        MediaPlayer player = m_player;
        return player != null ? player.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        MediaPlayer player = m_player;
        return player != null ? player.getVideoHeight() : 0;
    }

    @Override
    public boolean isLooping() {
        MediaPlayer player = m_player;
        return player != null && player.isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        MediaPlayer player = m_player;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    @Override
    public boolean isPlaying() {
        MediaPlayer player = m_player;
        if(player != null) {
            try {
                // MediaPlayer throws in some states; that case counts as not playing.
                return player.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isSeeking() {
        return m_seeking_count.get() > 0;
    }

    @Override
    public void pause() {
        if (m_context != null) {
            // Runs later on the UI thread, and the null check happens at that time, so a pause
            // queued after destroy's task does nothing.
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        try {
                            m_player.pause();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void prepare() {
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        try {
                            // Cancels any pending auto-start from an earlier prepareAndStart, so
                            // onPrepared only notifies native code.
                            m_start_after_prepare = false;
                            m_player.prepareAsync();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void reset() {
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        // Returns the player to idle so open can set a new source, and clears the
                        // cached size so the next size report is forwarded even if the dimensions
                        // match.
                        m_player.reset();
                    }
                    m_width = 0;
                    m_height = 0;
                }
            });
        }
    }

    @Override
    public void seekTo(final int msec) {
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        try {
                            m_player.seekTo(msec);
                            // Counted only after seekTo returns normally, so a rejected seek does
                            // not leave isSeeking true.
                            m_seeking_count.incrementAndGet();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void start() {
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        try {
                            m_player.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        try {
                            m_player.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void prepareAndStart() {
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        try {
                            m_start_after_prepare = true;
                            m_player.prepareAsync();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
        // The handle is cleared right away, so callbacks that arrive before the UI task releases
        // the player skip the native calls.
        super.destroy();
        if (m_context != null) {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_player != null) {
                        // After release the field is nulled, so tasks queued later and the getters
                        // see no player and do nothing.
                        m_player.reset();
                        m_player.release();
                        m_player = null;
                    }
                    m_width = 0;
                    m_height = 0;
                }
            });
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        synchronized (this) {
            // The pending-seek count is lowered only while a handle is set.
            if (m_handle != 0) {
                nativeOnSeekComplete(m_handle);
                m_seeking_count.decrementAndGet();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        synchronized (this) {
            if (m_handle != 0) {
                // Example: if 1280x720 is reported twice, only the first report reaches native
                // code.
                if (m_width != width || m_height != height) {
                    m_width = width;
                    m_height = height;
                    nativeOnVideoSizeChanged(m_handle, width, height);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnCompletion(m_handle);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnPrepared(m_handle);
                // Native code hears of preparation before playback begins, and the flag is cleared
                // so a later prepare alone does not start playback.
                if (m_start_after_prepare) {
                    m_start_after_prepare = false;
                    try {
                        mp.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnError(m_handle, what, extra);
            }
        }
        // Returning false tells MediaPlayer the error was not handled, so it also calls
        // onCompletion.
        return false;
    }

    @Override
    public void setVolume(float volume) {
        synchronized (this) {
            MediaPlayer player = m_player;
            if (player != null) {
                // The same volume is applied to the left and right channels.
                player.setVolume(volume, volume);
            }
        }
    }
}
