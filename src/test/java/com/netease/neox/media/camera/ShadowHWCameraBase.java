package com.netease.neox.media.camera;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what the cameras tell the engine's native side, which is not rebuilt. */
@Implements(HWCameraBase.class)
public class ShadowHWCameraBase {
    /**
     * Static; HWCameraTest's setUp clears it.
     */
    static final List<Long> previewReady = new ArrayList<>();
    /** When set, the first byte of its locked buffer at each announcement. */
    static IHWCamera reader;
    static final List<Byte> read = new ArrayList<>();

    @Implementation
    protected static void nativeOnPreviewReady(long handle) {
        previewReady.add(handle);
        // Locks and unlocks within the announcement, so the buffer is free again when it returns.
        if (reader != null) {
            read.add(reader.lockBuffer()[0]);
            reader.unlockBuffer();
        }
    }
}
