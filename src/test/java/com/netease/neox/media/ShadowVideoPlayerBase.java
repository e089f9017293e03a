/*
 * Stands in for VideoPlayerBase's static native callbacks, turning each into one line of text in a
 * shared list so tests can assert which callbacks fired, in what order and with which arguments.
 * The list is synchronized because tests poll it while callbacks may arrive from player threads,
 * and test setup clears it.
 */
package com.netease.neox.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what the players tell the engine's native side, which is not rebuilt. */
@Implements(VideoPlayerBase.class)
public class ShadowVideoPlayerBase {
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeOnCompletion(long handle) {
        events.add("completion " + handle);
    }

    @Implementation
    protected static void nativeOnError(long handle, int what, int extra) {
        // extra is not recorded, so an expected line such as "error 9 1" names only the handle and
        // what.
        events.add("error " + handle + " " + what);
    }

    @Implementation
    protected static void nativeOnPrepared(long handle) {
        events.add("prepared " + handle);
    }

    @Implementation
    protected static void nativeOnSeekComplete(long handle) {
        events.add("seek " + handle);
    }

    @Implementation
    protected static void nativeOnVideoSizeChanged(long handle, int width, int height) {
        events.add("size " + handle + " " + width + "x" + height);
    }
}
