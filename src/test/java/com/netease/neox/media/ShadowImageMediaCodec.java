package com.netease.neox.media;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's codec hands out no output Image; this one wraps the decoded I420 bytes of the
 * output buffer in a YUV_420_888 image, as a hardware decoder would.
 */
@Implements(MediaCodec.class)
public class ShadowImageMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Image getOutputImage(int index) {
        MediaFormat format = codec.getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Reading from a duplicate leaves the codec buffer's own position untouched.
        ByteBuffer buffer = codec.getOutputBuffer(index).duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // The output is I420: a full Y plane, then U and V at a quarter each. For a 4x2 frame, Y
        // is bytes 0-7, U 8-9 and V 10-11, 12 in all.
        int luma = width * height;
        return new FakeImage(width, height,
                FakeImage.plane(Arrays.copyOfRange(data, 0, luma), width, 1),
                FakeImage.plane(Arrays.copyOfRange(data, luma, luma + luma / 4), width / 2, 1),
                FakeImage.plane(Arrays.copyOfRange(data, luma + luma / 4, luma + luma / 2), width / 2, 1));
    }
}
