package com.netease.neox.media.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;

/**
 * Base for cameras driven from native code: the activity and camera index, the GL texture that a
 * preview can go to, and the native handle that previewReady reports to. A handle of zero means no
 * native peer is attached.
 */
public abstract class HWCameraBase implements IHWCamera
{
    private final Activity m_activity;
    private final int m_index;
    private long m_handle = 0;
    private SurfaceTexture m_texture = null;
    private int m_texture_id = 0;

    public HWCameraBase(Activity activity, int index)
    {
        m_activity = activity;
        m_index = index;
    }

    public Activity getActivity()
    {
        return m_activity;
    }

    public int getIndex()
    {
        return m_index;
    }

    @Override
    public void setHandle(long handle)
    {
        synchronized (this)
        {
            m_handle = handle;
        }
    }

    /**
     * Makes the SurfaceTexture for the GL texture tex_id; each new frame on it calls
     * previewReady().
     */
    @Override
    public boolean bindTexture(int tex_id)
    {
        // Any earlier texture is released first; if the new one can't be made, the camera is left
        // with no texture and id 0.
        destroyTexture();
        try
        {
            m_texture = new SurfaceTexture(tex_id);
        }
        catch (RuntimeException e)
        {
            return false;
        }
        m_texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
        {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture)
            {
                previewReady();
            }
        });
        // The id is recorded only once the texture exists and its listener is set.
        m_texture_id = tex_id;
        return true;
    }

    public SurfaceTexture getTexture()
    {
        return m_texture;
    }

    public int getTextureId()
    {
        return m_texture_id;
    }

    public void destroyTexture()
    {
        if (m_texture != null)
        {
            // The listener is cleared before release, so no previewReady comes from a released
            // texture.
            m_texture.setOnFrameAvailableListener(null);
            m_texture.release();
            m_texture = null;
        }
        m_texture_id = 0;
    }

    /** Tells native code that a new frame is ready. */
    public void previewReady()
    {
        synchronized (this)
        {
            // The handle is read under the same lock that setHandle takes; zero drops the frame.
            if (m_handle != 0)
            {
                nativeOnPreviewReady(m_handle);
            }
        }
    }

    /** Read by native code to rotate the frames. */
    abstract int getSensorOrientation();

    public static native void nativeOnPreviewReady(long handle);
}
