/*
 * Implements IHWCamera on the camera2 API, where opening the device and building a capture session
 * are both asynchronous and their callbacks run on the main looper. openCamera requests the device
 * and holds a semaphore permit until a state callback arrives; startPreview waits briefly for the
 * device, then requests a session whose onConfigured callback starts the repeating preview
 * request. Frames go to a Surface over the bound texture or, with no texture, to an ImageReader
 * whose YUV images are converted to NV21 in two buffers swapped under a lock. onStop closes the
 * device but keeps flags, so that onOpened, after onResume reopens it, rebuilds the session.
 */
package com.netease.neox.media.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.netease.neox.NXLog;
import com.netease.neox.media.CodecState;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class HWCamera2 extends HWCameraBase implements ImageReader.OnImageAvailableListener
{
    static boolean isFirst = true;

    private CameraDevice             m_camera            = null;
    private String                   m_cameraId          = null;
    private CameraCharacteristics    m_params            = null;
    /**
     * Flattened width, height pairs, filled once by getSupportedPreviewSizes and then reused.
     */
    private int[]                    m_availablePreviewSizes = null;
    /**
     * The chosen size, returned by reference from getPreviewSize; setPreviewSize writes into the
     * same array in place, so callers holding it see the change.
     */
    private int[]                    m_previewSize       = null;
    private Surface                  m_previewSurface    = null;
    private ImageReader              m_imageReader       = null;
    private CameraCaptureSession     m_captureSession;
    private CaptureRequest.Builder   m_previewRequestBuilder;
    private CaptureRequest           m_previewRequest;

    /**
     * m_is_creating_session is true between a session request and its configured or failed
     * callback, and stopPreview clears it to cancel a pending start; m_is_stopped marks a preview
     * paused by onStop that onOpened should rebuild.
     */
    private boolean m_is_preview_started = false;
    private boolean m_is_creating_session = false;
    private boolean m_is_stopped         = false;

    private int m_orientation = 0;

    /**
     * m_buffer0 holds the last finished NV21 frame handed out by lockBuffer; m_buffer1 is where
     * the next frame is converted before the two are swapped.
     */
    private byte[] m_buffer0 = null;
    private byte[] m_buffer1 = null;

    private final ReentrantLock m_sync = new ReentrantLock();

    /**
     * A single permit, taken before the open request and given back by a state callback or a
     * refused open, so closeCamera, which also takes it, waits while an open is pending.
     */
    private Semaphore m_cameraOpenCloseLock = new Semaphore(1);
    /**
     * Held while a frame is converted, so closeImageReader cannot close the reader in the middle
     * of a frame.
     */
    private Semaphore m_imageReaderCloseLock = new Semaphore(1);

    /**
     * Device, session and image callbacks are all delivered on the main thread through this
     * handler.
     */
    private Handler m_mainLoopHandler;


    private final CameraDevice.StateCallback m_stateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            NXLog.i(0, "CameraDevice opened");
            m_cameraOpenCloseLock.release();
            m_camera = camera;

            // Only the resume path restarts here: onStop leaves both flags set after closing the
            // device, while a first open has neither set.
            if (m_is_preview_started && m_is_stopped)
            {
                m_is_creating_session = createCameraPreviewSession();
                m_is_stopped = false;
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            NXLog.i(0, "CameraDevice disconnected");
            // onOpened gave the permit back already when this device was opened.
            if (m_camera != camera)
            {
                m_cameraOpenCloseLock.release();
            }
            camera.close();
            m_camera = null;
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            NXLog.e("CameraDevice error: " + Integer.toString(error));
            if (m_camera != camera)
            {
                m_cameraOpenCloseLock.release();
            }
            camera.close();
            m_camera = null;
        }
    };


    public static int getCameraCount(Activity context)
    {
        CameraManager manager = getCameraManager(context);
        if (manager == null)
        {
            return 0;
            
        } else
        {
            try
            {
                return manager.getCameraIdList().length;
                
            } catch (CameraAccessException e)
            {
                NXLog.logException(e);
            }
        }
        
        return 0;
    }

    public static int getCameraFacing(Activity context, int index)
    {
        CameraManager manager = getCameraManager(context);
        if (manager == null)
        {
            return 0;
        }
        else
        {
            try
            {
                String[] camera_ids = manager.getCameraIdList();
                // An index past the list falls through to 0, the same value as a back camera.
                if (index < camera_ids.length)
                {
                    int facing = manager.getCameraCharacteristics(camera_ids[index]).get(CameraCharacteristics.LENS_FACING);

                    // Front maps to 1 and back to 0, matching the facing values of the older
                    // Camera API; any other lens facing, such as external, is returned unchanged.
                    switch (facing)
                    {
                        case CameraCharacteristics.LENS_FACING_FRONT: return 1;
                        case CameraCharacteristics.LENS_FACING_BACK:  return 0;

                        default: return facing;
                    }
                }
            }
            catch (CameraAccessException e)
            {
                NXLog.logException(e);
            }
        }

        return 0;
    }

    public static IHWCamera openCamera(Activity activity, int index)
    {
        CameraManager manager = getCameraManager(activity);
        if (manager == null)
        {
            return null;
        }
        else
        {
            // Returns null when permission is missing or the open request fails; a non-null result
            // only means the request was sent, and the device arrives later in onOpened.
            HWCamera2 hwCamera = new HWCamera2(activity, index);
            if (hwCamera.openCamera(manager))
            {
                return hwCamera;
            }
            else
            {
                return null;
            }
        }
    }

    private static CameraManager getCameraManager(Activity activity)
    {
        return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    private HWCamera2(Activity context, int index)
    {
        super(context, index);
        m_mainLoopHandler = new Handler(Looper.getMainLooper());
    }

    private boolean openCamera(CameraManager manager)
    {
        try
        {
            m_cameraId = manager.getCameraIdList()[getIndex()];
            m_params = manager.getCameraCharacteristics(m_cameraId);
            m_orientation = m_params.get(CameraCharacteristics.SENSOR_ORIENTATION);

            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                NXLog.e("Camera permission is not granted!");
                return false;
            }
            
            // A timeout throws out of this method rather than returning false, since only
            // CameraAccessException and InterruptedException are caught below.
            if (!m_cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
            {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            try
            {
                manager.openCamera(m_cameraId, m_stateCallback, m_mainLoopHandler);
            }
            catch (CameraAccessException | RuntimeException e)
            {
                // No state callback follows a refused open, so the permit is given back here.
                m_cameraOpenCloseLock.release();
                throw e;
            }

            return true;
        }
        catch (CameraAccessException e)
        {
            NXLog.logException(e);
        }
        catch (InterruptedException e)
        {
            NXLog.logException(e);
        }

        return false;
    }

    private boolean createCameraPreviewSession()
    {
        // Uses the chosen size, or the first supported one when none was set.
        int[] sizes = getPreviewSize();

        Surface previewSurface = null;

        // A bound texture wins, and its buffer is sized to the preview so that camera output fills
        // it at that resolution.
        if (m_previewSurface != null)
        {
            getTexture().setDefaultBufferSize(sizes[0], sizes[1]);
            previewSurface = m_previewSurface;
        }
        else
        {
            // With no texture, a YUV reader holding one image at a time feeds onImageAvailable on
            // the main thread.
            m_imageReader = ImageReader.newInstance(sizes[0], sizes[1], ImageFormat.YUV_420_888, 1);
            m_imageReader.setOnImageAvailableListener(this, m_mainLoopHandler);
            previewSurface = m_imageReader.getSurface();
        }

        try
        {
            m_previewRequestBuilder = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Continuous autofocus is requested for the whole preview.
            m_previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            m_previewRequestBuilder.addTarget(previewSurface);


            // The session is configured with the same single surface the request targets.
            m_camera.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    // The flag is read before it is cleared: if stopPreview ran while the session
                    // was being built, it is already false and the repeating request is not
                    // started.
                    boolean is_creating_session = m_is_creating_session;

                    m_is_creating_session = false;

                    // A device closed in the meantime leaves nothing to attach the session to.
                    if (m_camera == null)
                    {
                        return;
                    }

                    NXLog.i(0, "CameraCaptureSession configured");

                    m_captureSession = session;

                    if (is_creating_session)
                    {
                        try
                        {
                            m_previewRequest = m_previewRequestBuilder.build();

                            // No capture callback or handler is passed, so frames reach only the
                            // surface targeted above.
                            m_captureSession.setRepeatingRequest(m_previewRequest, null, null);

                            m_is_preview_started = true;
                        }
                        catch (CameraAccessException e)
                        {
                            NXLog.logException(e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    NXLog.e("CameraCaptureSession config failed");
                    m_is_creating_session = false;
                }
            }, m_mainLoopHandler);

            // True here means the session was requested; preview begins only when onConfigured
            // runs.
            return true;
        }
        catch (CameraAccessException e)
        {
            NXLog.logException(e);
            return false;
        }
    }

    private void closeImageReader()
    {
        try
        {
            // Waits for any frame conversion in onImageAvailable to finish before the reader is
            // closed.
            m_imageReaderCloseLock.acquire();

            if (m_imageReader != null)
            {
                m_imageReader.close();
                m_imageReader = null;
            }
        }
        catch (InterruptedException e)
        {
            NXLog.logException(e);
        }
        finally
        {
            m_imageReaderCloseLock.release();
        }
    }


    private void closeCamera()
    {
        try
        {
            // Blocks while an open is pending, since the permit is only given back by a state
            // callback or a refused open.
            m_cameraOpenCloseLock.acquire();

            if (m_camera != null)
            {
                m_camera.close();
                m_camera = null;
            }
        }
        catch (InterruptedException e)
        {
            NXLog.logException(e);
        }
        finally
        {
            m_cameraOpenCloseLock.release();
        }
    }

    @Override
    public boolean bindTexture(int tex_id)
    {
        // A non-positive id binds nothing and still reports success, and preview then goes through
        // the ImageReader.
        if (tex_id > 0)
        {
            if (super.bindTexture(tex_id))
            {
                // The surface is kept for the next session built in createCameraPreviewSession.
                m_previewSurface = new Surface(getTexture());
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public void close()
    {
        // The session and reader are closed before the surface and texture they draw into, and the
        // device is closed last.
        stopPreview();

        if (m_previewSurface != null)
        {
            m_previewSurface.release();
            m_previewSurface = null;
        }

        destroyTexture();

        closeCamera();
    }

    @Override
    public boolean startPreview()
    {
        int counter = 0;
        // openCamera returns before the device is ready, so this polls for onOpened: the counter
        // runs from 0 to 5, giving at most six 10 ms sleeps, about 60 ms.
        while (m_camera == null && counter <= 5)
        {
            ++counter;
            
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        
        if (m_camera == null)
        {
            return false;
        }
        else
        {
            m_is_creating_session = createCameraPreviewSession();
            return m_is_creating_session;
        }
    }

    @Override
    public int[] getSupportedPreviewSizes()
    {
        if (m_availablePreviewSizes == null)
        {
            // A missing configuration map returns a placeholder pair that is not cached, so the
            // lookup repeats on the next call.
            StreamConfigurationMap map = m_params.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null)
            {
                return new int[]{0, 0};
            }
            // Sizes offered for SurfaceTexture output serve both the texture path and the
            // ImageReader path.
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

            m_availablePreviewSizes = new int[sizes.length * 2];

            for (int i = 0; i < sizes.length; ++i)
            {
                m_availablePreviewSizes[2 * i] = sizes[i].getWidth();
                m_availablePreviewSizes[2 * i + 1] = sizes[i].getHeight();
            }
        }
        
        return m_availablePreviewSizes;
    }

    @Override
    public boolean setPreviewSize(int width, int height)
    {
        int[] sizes = getSupportedPreviewSizes();

        // Pairs are matched exactly, so 1280x720 succeeds only if 1280 and 720 sit at positions 2i
        // and 2i+1; the new size takes effect at the next session.
        for (int index = 0; index < sizes.length / 2; ++index)
        {
            if (width == sizes[index * 2] && height == sizes[index * 2 + 1])
            {
                if (m_previewSize == null)
                {
                    m_previewSize = new int[]{width, height};
                }
                else
                {
                    m_previewSize[0] = width;
                    m_previewSize[1] = height;
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public int[] getPreviewSize()
    {
        if (m_previewSize == null)
        {
            // Defaults to the first supported size, which with the placeholder pair is 0 by 0.
            m_previewSize = new int[2];
            int[] sizes = getSupportedPreviewSizes();
            m_previewSize[0] = sizes[0];
            m_previewSize[1] = sizes[1];
        }

        return m_previewSize;
    }

    @Override
    public void stopPreview()
    {
        // Closing the session stops the repeating request before the reader it targets is closed.
        if (m_captureSession != null)
        {
            m_captureSession.close();
            m_captureSession = null;
        }

        closeImageReader();

        // Clearing m_is_creating_session also cancels a session still being configured, because
        // onConfigured checks it.
        m_is_creating_session = false;
        m_is_preview_started = false;
        m_is_stopped = false;
        // Buffers are dropped, so lockBuffer returns null until the next reader delivers a fresh
        // first frame.
        m_buffer1 = null;
        m_buffer0 = null;
    }

    @Override
    public void onStop()
    {
        if (m_camera != null)
        {
            if (m_is_preview_started)
            {
                stopPreview();
                // stopPreview clears every flag, so both are set again here for onOpened to
                // rebuild the session after onResume.
                m_is_stopped = true;
                m_is_preview_started = true;
            }

            // The device is closed even when no preview was running.
            closeCamera();
        }
    }

    @Override
    public void onResume()
    {
        // Always requests the device again; a preview paused by onStop resumes from onOpened once
        // the device arrives.
        openCamera(getCameraManager(getActivity()));
    }

    @Override
    public int getFacing()
    {
        // Uses the same front 1, back 0 mapping as getCameraFacing.
        int facing = m_params.get(CameraCharacteristics.LENS_FACING);

        switch (facing)
        {
            case CameraCharacteristics.LENS_FACING_FRONT: return 1;
            case CameraCharacteristics.LENS_FACING_BACK:  return 0;

            default: return facing;
        }

    }

    @Override
    int getSensorOrientation()
    {
        return m_orientation;
    }

    @Override
    public byte[] lockBuffer()
    {
        // A non-null return keeps the lock held until unlockBuffer, which stops onImageAvailable
        // from swapping the buffers during the read; a null return leaves it released.
        m_sync.lock();

        if (m_buffer0 != null)
        {
            return m_buffer0;
        }
        else
        {
            m_sync.unlock();
            return m_buffer0;
        }
    }

    @Override
    public void unlockBuffer()
    {
        m_sync.unlock();
    }

    @Override
    public void onImageAvailable(ImageReader reader)
    {
        boolean valid = false;
        boolean ready = false;

        try
        {
            // Held across image acquisition and conversion, so the reader is not closed under this
            // frame.
            m_imageReaderCloseLock.acquire();

            Image image = reader.acquireNextImage();

            if (m_buffer0 == null)
            {
                // NV21 takes 12 bits per pixel, so the size is width*height*3/2; 1280x720 gives
                // 1382400 bytes. The very first frame goes straight into m_buffer0 and needs no
                // swap.
                m_buffer0 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                m_buffer1 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                CodecState.convertYUV420ToNV21(image, m_buffer0);
            }
            else
            {
                // Later frames are converted into the spare buffer outside m_sync, since
                // lockBuffer only hands out m_buffer0.
                CodecState.convertYUV420ToNV21(image, m_buffer1);
                valid = true;
            }

            image.close();

            ready = true;
        }
        catch (InterruptedException e)
        {
            NXLog.logException(e);
        }
        finally
        {
            m_imageReaderCloseLock.release();
        }

        if (valid)
        {
            // Only the swap is locked, and it makes the fresh frame the one lockBuffer returns.
            m_sync.lock();
            byte[] tmp = m_buffer1;
            m_buffer1 = m_buffer0;
            m_buffer0 = tmp;
            m_sync.unlock();
        }

        // Announced once the frame is in m_buffer0, the buffer that lockBuffer hands out.
        if (ready)
        {
            previewReady();
        }
    }
}
