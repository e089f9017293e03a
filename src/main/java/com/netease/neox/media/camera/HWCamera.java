/*
 * Wraps the older android.hardware.Camera API behind IHWCamera: a static factory opens a device by
 * index, and preview size is chosen on a cached Camera.Parameters copy that is applied when
 * preview starts. Frames go either to a bound GL texture or, with no texture, into a pair of byte
 * buffers that the preview callback swaps on every frame. Consumers read the latest frame through
 * lockBuffer and must call unlockBuffer after a non-null result, because the same ReentrantLock
 * guards the swap in onPreviewFrame. onStop and onResume pause and restart a running preview
 * without losing its started state.
 */
package com.netease.neox.media.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.netease.neox.NXLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class HWCamera extends HWCameraBase implements Camera.PreviewCallback
{

    private Camera          m_camera;
    /**
     * setPreviewSize edits this copy locally, and it is pushed to the device only in startPreview.
     */
    private Camera.Parameters m_params;

    private boolean m_is_preview_started = false;
    private boolean m_is_stopped         = false;

    /**
     * m_preview_buffer is the array queued to the camera for filling, and m_cache_buffer holds the
     * last completed frame; both have the same size and trade places on every frame.
     */
    private byte[] m_preview_buffer = null;
    private byte[] m_cache_buffer   = null;

    private int m_orientation = 0;
    private int m_facing      = 0;

    /**
     * Guards the buffer swap in onPreviewFrame against readers holding m_cache_buffer through
     * lockBuffer.
     */
    private final ReentrantLock m_sync = new ReentrantLock();

    @SuppressWarnings("deprecation")
    public static int getCameraCount()
    {
        return Camera.getNumberOfCameras();
    }

    public static int getCameraFacing(int index)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }

    @SuppressWarnings("deprecation")
    public static IHWCamera openCamera(Activity context, int index)
    {
        // Camera.open failures, for instance a device already in use, are only logged and yield a
        // null result.
        Camera camera = null;

        try
        {
            camera = Camera.open(index);
        }
        catch (Exception ex)
        {
            NXLog.logException(ex);
            return null;
        }

        return new HWCamera(camera, context, index);
    }

    @SuppressWarnings("deprecation")
    private HWCamera(Camera camera, Activity context, int index)
    {
        super(context, index);

        m_camera = camera;
        m_params = camera.getParameters();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);

        m_orientation = info.orientation;
        m_facing = info.facing;
    }

    @Override
    public void close()
    {
        synchronized (this)
        {
            // The null check lets close run more than once; later calls only destroy the texture
            // and reset the flags.
            if (m_camera != null)
            {
                m_camera.stopPreview();
                m_camera.release();
                m_camera = null;
            }

            destroyTexture();

            m_preview_buffer = null;
            m_is_preview_started = false;
            m_is_stopped = false;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public boolean bindTexture(int tex_id)
    {
        if (super.bindTexture(tex_id))
        {
            try
            {
                m_camera.setPreviewTexture(getTexture());
                return true;
            }
            catch (IOException e)
            {
                // Any failure to attach the texture closes the whole camera, so the object cannot
                // be used after a false return.
                NXLog.logException(e);
                close();
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean startPreview()
    {
        // Parameters, including a size from setPreviewSize, are applied only here, so a size
        // change made after preview has started waits for stopPreview and a new start.
        if (!m_is_preview_started && m_camera != null)
        {
            m_camera.setParameters(m_params);
        }
        else
        {
            return false;
        }

        // Without a bound texture, frames come through the callback instead, and the buffer size
        // follows the format: 640x480 at 12 bits per pixel gives 640*480*12/8 = 460800 bytes.
        if (getTextureId() <= 0)
        {
            Camera.Size size = m_params.getPreviewSize();

            int buf_size = size.width * size.height * ImageFormat.getBitsPerPixel(m_params.getPreviewFormat()) / 8;

            m_preview_buffer = new byte[buf_size];
            m_cache_buffer = new byte[buf_size];

            m_camera.addCallbackBuffer(m_preview_buffer);
            m_camera.setPreviewCallbackWithBuffer(this);
        }

        m_camera.startPreview();

        m_is_preview_started = true;
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int[] getSupportedPreviewSizes()
    {
        List<Camera.Size> sizes = m_params.getSupportedPreviewSizes();

        // Sizes are packed as width, height pairs, so {640, 480, 1280, 720} lists two sizes; an
        // empty list yields null.
        int[] int_sizes = null;

        if (sizes.size() > 0)
        {
            int_sizes = new int[sizes.size() * 2];

            for (int index = 0; index < sizes.size(); ++index)
            {
                int_sizes[index * 2] = sizes.get(index).width;
                int_sizes[index * 2 + 1] = sizes.get(index).height;
            }
        }

        return int_sizes;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean setPreviewSize(int width, int height)
    {
        List<Camera.Size> sizes = m_params.getSupportedPreviewSizes();

        // Only exact matches are accepted, and the size reaches the device at the next
        // startPreview.
        for (Camera.Size size : sizes)
        {
            if (width == size.width && height == size.height)
            {
                m_params.setPreviewSize(width, height);

                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int[] getPreviewSize()
    {
        int[] sizes = new int[2];

        Camera.Size size = m_params.getPreviewSize();

        sizes[0] = size.width;
        sizes[1] = size.height;

        return sizes;
    }

    @Override
    public void stopPreview()
    {
        if (m_camera != null)
        {
            m_camera.stopPreview();
        }

        // Clearing the flag also keeps onResume from restarting a preview that was stopped on
        // purpose.
        m_is_preview_started = false;
    }

    @Override
    public void onStop()
    {
        // m_is_preview_started stays true, so onResume can tell that preview was running before
        // the pause.
        if (m_camera != null && m_is_preview_started)
        {
            m_camera.stopPreview();
            m_is_stopped = true;
        }
    }

    @Override
    public void onResume()
    {
        if (m_is_preview_started && m_camera != null && m_is_stopped)
        {
            // With no texture bound, the preview buffer is queued and the callback registered
            // again before restarting.
            if (getTextureId() == 0)
            {
                m_camera.addCallbackBuffer(m_preview_buffer);
                m_camera.setPreviewCallbackWithBuffer(this);
            }

            m_camera.startPreview();

            m_is_stopped = false;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // The camera has just filled m_preview_buffer; swapping makes it the cache buffer that
        // readers see and hands the older cache buffer back to the camera for the next frame.
        m_sync.lock();
        byte[] tmp = m_preview_buffer;
        m_preview_buffer = m_cache_buffer;
        m_cache_buffer = tmp;
        m_sync.unlock();

        m_camera.addCallbackBuffer(m_preview_buffer);

        previewReady();
    }

    @Override
    public byte[] lockBuffer()
    {
        // On a non-null return the lock stays held until unlockBuffer, so onPreviewFrame blocks
        // and the returned array is not swapped while it is being read.
        m_sync.lock();
        if (m_cache_buffer != null)
        {
            return m_cache_buffer;
        }
        else
        {
            m_sync.unlock();
            return null;
        }
    }

    @Override
    public void unlockBuffer()
    {
        m_sync.unlock();
    }

    @Override
    public int getFacing()
    {
        return m_facing;
    }

    @Override
    int getSensorOrientation()
    {
        return m_orientation;
    }
}
