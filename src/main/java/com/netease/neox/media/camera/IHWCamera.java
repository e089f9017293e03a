package com.netease.neox.media.camera;

/**
 * A camera that the engine's native code opens and drives.
 */
public interface IHWCamera
{
    /**
     * Zero detaches the native peer; HWCameraBase then drops its frame callbacks.
     */
    void setHandle(long handle);

    void close();

    boolean bindTexture(int tex_id);

    boolean startPreview();

    int[] getSupportedPreviewSizes();

    boolean setPreviewSize(int width, int height);

    int[] getPreviewSize();

    void stopPreview();

    void onStop();

    void onResume();

    byte[] lockBuffer();

    void unlockBuffer();

    int getFacing();
}
