package com.netease.neox.media.camera;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what the cameras tell the engine's native side, which is not rebuilt. */
@Implements(HWCameraBase.class)
public class ShadowHWCameraBase {
    static final List<Long> previewReady = new ArrayList<>();

    @Implementation
    protected static void nativeOnPreviewReady(long handle) {
        previewReady.add(handle);
    }
}
