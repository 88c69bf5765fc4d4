/*
 * Creates native image buffers attached to an ARGB_8888 Bitmap, optionally swaps their color
 * channels, and releases them. Every native false result becomes an exception.
 */
package app.venus;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.CImageBuffer;
import com.pf.common.utility.Bitmaps;

import imaging.PixelFormat;

/**
 * Provides {@link CImageBuffer} related utilities.
 */
public enum ImageBuffers {
    /**
     * Has no constants: the enum only holds static methods and can't be instantiated.
     */
    ;

    public static void checkArgb8888(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("The bitmap config is " + bitmap.getConfig() + ". But it must be ARGB_8888.");
        }
    }

    /**
     * Creates a buffer attached to the bitmap and swaps its color channels.
     */
    public static CImageBuffer createSwappedBuffer(Bitmap bitmap) {
        CImageBuffer buffer = createBuffer(bitmap);
        try {
            swapColorChannels(buffer);
        } catch (RuntimeException e) {
            releaseBuffer(buffer);
            throw e;
        }
        return buffer;
    }

    public static CImageBuffer createBuffer(Bitmap bitmap) {
        checkArgb8888(bitmap);
        // The config is checked first because the buffer is declared as 32-bit RGBA before being
        // attached to the bitmap.
        CImageBuffer buffer = new CImageBuffer(PixelFormat.Format32bppRGBA);
        if (!buffer.attachAndroidBitmap(bitmap)) {
            buffer.release();
            throw new IllegalStateException("Couldn't attach to bitmap. " + Bitmaps.describe(bitmap));
        }
        return buffer;
    }

    public static void swapColorChannels(CImageBuffer buffer) {
        if (!CImageBuffer.swapColorChannels(buffer)) {
            throw new IllegalStateException("SwapColorChannel() failed.");
        }
    }

    public static void releaseBuffer(CImageBuffer buffer) {
        // Detaches from the bitmap before deleting the native object.
        buffer.detachAndroidBitmap();
        buffer.release();
    }
}
