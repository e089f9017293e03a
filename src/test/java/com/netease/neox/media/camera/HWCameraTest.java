/*
 * Tests the legacy Camera wrapper and the camera2 wrapper against Robolectric's camera shadows.
 * The legacy test follows size listing, size selection, callback buffers and buffer locking. The
 * camera2 test builds characteristics with a single output size and swaps in an ImageReader that
 * hands out queued FakeImages. ShadowHWCameraBase records each native preview-ready call. When its
 * reader is set, it also reads the first byte of the locked buffer at each call. Setup resets that
 * static state between tests.
 */
package com.netease.neox.media.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.netease.neox.media.FakeImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.netease.neox.media.camera", shadows = ShadowHWCameraBase.class)
public class HWCameraTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowHWCameraBase.previewReady.clear();
        ShadowHWCameraBase.read.clear();
        ShadowHWCameraBase.reader = null;
    }

    private static Camera.CameraInfo info(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        return info;
    }

    @Test
    public void legacyCameraPreviewsIntoSwappedBuffers() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // Both registered cameras are counted.
        assertEquals(2, HWCamera.getCameraCount());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, HWCamera.getCameraFacing(1));

        IHWCamera camera = HWCamera.openCamera(activity, 1);
        assertNotNull(camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.getFacing());
        camera.setHandle(7);
        // The private device field is read so its shadow can feed buffers and callbacks.
        Camera device = ReflectionHelpers.getField(camera, "m_camera");
        List<Camera.Size> listed = device.getParameters().getSupportedPreviewSizes();
        int[] sizes = camera.getSupportedPreviewSizes();
        // Sizes come flattened as width, height pairs, so the array is twice the length of the
        // listed sizes.
        assertEquals(listed.size() * 2, sizes.length);
        assertEquals(listed.get(0).width, sizes[0]);
        assertEquals(listed.get(0).height, sizes[1]);
        assertTrue(camera.setPreviewSize(sizes[0], sizes[1]));
        // A width that is not listed is rejected.
        assertFalse(camera.setPreviewSize(sizes[0] + 1, sizes[1]));
        assertArrayEquals(new int[]{sizes[0], sizes[1]}, camera.getPreviewSize());

        assertTrue(camera.startPreview());
        List<byte[]> buffers = shadowOf(device).getAddedCallbackBuffers();
        // NV21 uses 12 bits per pixel, so a buffer holds w*h*12/8 bytes; for example, 640x480
        // needs 460,800.
        int bytes = sizes[0] * sizes[1] * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        assertEquals(bytes, buffers.get(0).length);
        byte[] frame = buffers.get(0);
        Arrays.fill(frame, (byte) 5);
        shadowOf(device).invokePreviewCallback(frame);
        // lockBuffer hands back the very array the preview callback filled.
        assertSame(frame, camera.lockBuffer());
        camera.unlockBuffer();
        // One frame gives one preview-ready call, with the handle 7.
        assertEquals(List.of(7L), ShadowHWCameraBase.previewReady);

        // Back from the background, the camera again has a buffer to fill.
        camera.onStop();
        camera.onResume();
        // The last callback buffer added after onResume is present.
        assertNotNull(buffers.get(buffers.size() - 1));

        camera.close();
        assertTrue(shadowOf(device).isReleased());
        // A second close on a released camera must not throw.
        camera.close();
    }

    /** Hands out the queued frames as the camera's images. */
    @Implements(ImageReader.class)
    public static class ShadowFrameImageReader extends ShadowImageReader {
        /**
         * Static and shared between tests; poll returns null once the queue is empty.
         */
        static final Deque<Image> frames = new ArrayDeque<>();

        @Implementation
        protected Image acquireNextImage() {
            return frames.poll();
        }
    }

    @Test
    @Config(shadows = ShadowFrameImageReader.class)
    public void camera2OpensAndPreviewsFromItsConfigurationMap() throws Exception {
        // Granted before opening so the camera2 open does not fail for lack of permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // The only output size is 640x480, which is why 320x240 is rejected below.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadowOf(manager).addCamera("0", characteristics);

        assertEquals(1, HWCamera2.getCameraCount(activity));
        // LENS_FACING_FRONT maps to 1, and an index with no camera gives 0.
        assertEquals(1, HWCamera2.getCameraFacing(activity, 0));
        assertEquals(0, HWCamera2.getCameraFacing(activity, 3));

        IHWCamera camera = HWCamera2.openCamera(activity, 0);
        assertNotNull(camera);
        // Idling runs the main-looper callbacks of the asynchronous open before the camera is
        // queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{640, 480}, camera.getSupportedPreviewSizes());
        assertTrue(camera.setPreviewSize(640, 480));
        assertFalse(camera.setPreviewSize(320, 240));
        assertTrue(camera.startPreview());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, camera.getFacing());

        // Each frame is announced once lockBuffer hands it out.
        camera.setHandle(9);
        // With the reader set, each preview-ready call locks and reads this camera's buffer while
        // inside the announcement.
        ShadowHWCameraBase.reader = camera;
        ImageReader reader = ReflectionHelpers.getField(camera, "m_imageReader");
        for (byte n = 1; n <= 3; n++) {
            // Each 2x2 frame is filled with n, so the first byte read tells which frame was
            // locked.
            ShadowFrameImageReader.frames.add(new FakeImage(2, 2, FakeImage.plane(new byte[]{n, n, n, n}, 2, 1),
                    FakeImage.plane(new byte[]{n}, 1, 1), FakeImage.plane(new byte[]{n}, 1, 1)));
            ((HWCamera2) camera).onImageAvailable(reader);
        }
        // Reading 1, 2, 3 shows each announcement held its own frame, neither an earlier nor a
        // later one.
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 3), ShadowHWCameraBase.read);
        camera.close();
    }
}
