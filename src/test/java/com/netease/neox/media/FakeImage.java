/*
 * Stands in for android.media.Image with YUV_420_888 planes served from caller-supplied byte
 * arrays, so media code that walks planes by row and pixel stride can run without a decoder or
 * camera. Width, height and planes are fixed at construction. Timestamp, transform and scaling
 * mode all report 0, and close does nothing because the arrays stay with the test.
 */
package com.netease.neox.media;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/** A YUV_420_888 image over plain byte arrays, as a decoder or camera would hand one out. */
public class FakeImage extends Image {
    private final int mWidth;
    private final int mHeight;
    private final Plane[] mPlanes;

    public FakeImage(int width, int height, Plane... planes) {
        mWidth = width;
        mHeight = height;
        mPlanes = planes;
        // This is Image's own validity flag; it is set to true so the image counts as open.
        mIsImageValid = true;
    }

    /**
     * Row stride is the byte distance between rows and pixel stride the distance between adjacent
     * samples; for example, pixel stride 2 lets interleaved U and V planes share one array.
     */
    public static Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                // Wraps the array anew on each call, so every caller gets a buffer at position 0
                // and one reader's position never moves another's.
                return ByteBuffer.wrap(data);
            }
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        // Planes come back in the order passed to the constructor, so callers must pass Y, U, then
        // V.
        return mPlanes;
    }

    @Override
    public void close() {
    }
}
