/*
 * Stand-in (stubs/) for the native image engine's CImageBuffer functions, which can't be had here.
 * Each buffer is a handle to a Java Image: width, height, bytes per pixel, pixel format, access
 * mode and the pixel bytes (4 bytes = R, G, B, A in memory order, as an ARGB_8888 bitmap keeps
 * them; 1 byte = grey). The rules:
 * - new: an empty buffer of the given format (32bpp RGBA by default). CreateBuffer allocates
 *   width x height x bytes-per-pixel zero bytes; the format follows the depth.
 * - AttachAndroidBitmap copies an ARGB_8888 or ALPHA_8 (as 1 byte of alpha) bitmap's pixels in
 *   (other configs: false). DetachAndroidBitmap copies the pixels back out into that bitmap, as a
 *   buffer sharing the bitmap's memory would leave them, and forgets it (false when none is
 *   attached, the bitmap is immutable or the size changed).
 * - SwapColorChannel exchanges the first and third byte of each pixel (RGBA <-> BGRA), in place or
 *   into a target; a grey buffer has no colour channels to swap (false).
 * - CopyImageBufferToImageBuffer makes the target an exact copy of the whole source (the ROI handle
 *   is 0, as nothing here makes a UIImageROI).
 * - ConvertColorDepth (and SetPixelFormat) write the pixels in the target format: 4 -> 1 byte
 *   gives the grey level (299 R + 587 G + 114 B) / 1000, 1 -> 4 bytes repeats the grey with alpha
 *   255, equal depths copy.
 * - A pixel's mask value is its grey level. GetMaskRatio is the mean mask value / 255.
 *   ConvertAlphaMask sets each pixel to 255 where the mask value (first stretched to 0..255 over
 *   the buffer's range when normalize) is at least threshold, else 0; invert swaps the two, flip
 *   turns the rows upside down; 4-byte pixels become opaque grey.
 * - DumpToFile writes the pixels to the path as a PNG (1 byte as opaque grey).
 * - Destroy frees the pixels (the buffer becomes 0 x 0); delete forgets the handle.
 * A handle that names no buffer (0, or deleted) answers false or 0. colorsOf gives the other engine
 * stand-ins a buffer's pixels.
 */
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import imaging.PixelFormat;

public final class CommonJNI {
    private static final Map<Long, Image> images = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private CommonJNI() {
    }

    private static final class Image {
        int width;
        int height;
        int bytesPerPixel;
        int format;
        int accessMode;
        byte[] pixels = new byte[0];
        Bitmap attached;

        Image(int format) {
            this.format = format;
            this.bytesPerPixel = format / 8;
        }

        void set(int width, int height, int bytesPerPixel, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.bytesPerPixel = bytesPerPixel;
            this.format = bytesPerPixel * 8;
            this.pixels = pixels;
        }

        int count() {
            return width * height;
        }

        int grey(int pixel) {
            int o = pixel * bytesPerPixel;
            if (bytesPerPixel < 3) {
                return pixels[o] & 0xff;
            }
            return ((pixels[o] & 0xff) * 299 + (pixels[o + 1] & 0xff) * 587 + (pixels[o + 2] & 0xff) * 114) / 1000;
        }
    }

    /** The buffer of a handle to read from; one that names none reads as an empty buffer. */
    private static Image read(long handle) {
        Image image = images.get(handle);
        return image == null ? new Image(0) : image;
    }

    /** A buffer's pixel bytes themselves, for the other engine stand-ins of this package to work on in place. */
    static byte[] pixels(long handle) {
        return read(handle).pixels;
    }

    private static long add(Image image) {
        long handle = nextHandle.getAndIncrement();
        images.put(handle, image);
        return handle;
    }

    /** Writes image's pixels into target at target's depth. */
    private static boolean convert(Image image, Image target) {
        int depth = target.bytesPerPixel;
        byte[] out = new byte[image.count() * depth];
        for (int i = 0; i < image.count(); i++) {
            if (depth == image.bytesPerPixel) {
                System.arraycopy(image.pixels, i * depth, out, i * depth, depth);
            } else if (depth == 1) {
                out[i] = (byte) image.grey(i);
            } else {
                for (int c = 0; c < depth; c++) {
                    out[i * depth + c] = (byte) (c == 3 ? 255 : image.grey(i));
                }
            }
        }
        target.set(image.width, image.height, depth, out);
        return true;
    }

    public static long CImageBuffer_SWIGUpcast(long handle) {
        return handle;
    }

    public static long new_CImageBuffer__SWIG_0(int pixelFormat) {
        return add(new Image(pixelFormat));
    }

    public static long new_CImageBuffer__SWIG_1() {
        return add(new Image(PixelFormat.Format32bppRGBA.getValue()));
    }

    public static void delete_CImageBuffer(long handle) {
        images.remove(handle);
    }

    public static void delete_IImageBuffer(long handle) {
        images.remove(handle);
    }

    public static boolean CImageBuffer_CreateBuffer(long handle, CImageBuffer self, long width, long height, long bytesPerPixel) {
        Image image = images.get(handle);
        if (image == null) {
            return false;
        }
        image.set((int) width, (int) height, (int) bytesPerPixel, new byte[(int) (width * height * bytesPerPixel)]);
        return true;
    }

    public static boolean CImageBuffer_AttachAndroidBitmap(long handle, CImageBuffer self, Object bitmap) {
        Image image = images.get(handle);
        if (image == null || !(bitmap instanceof Bitmap) || ((Bitmap) bitmap).isRecycled()) {
            return false;
        }
        Bitmap b = (Bitmap) bitmap;
        int depth = b.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : b.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : 0;
        if (depth == 0) {
            return false;
        }
        int[] colors = new int[b.getWidth() * b.getHeight()];
        b.getPixels(colors, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        byte[] pixels = new byte[colors.length * depth];
        for (int i = 0; i < colors.length; i++) {
            if (depth == 1) {
                pixels[i] = (byte) Color.alpha(colors[i]);
            } else {
                pixels[i * 4] = (byte) Color.red(colors[i]);
                pixels[i * 4 + 1] = (byte) Color.green(colors[i]);
                pixels[i * 4 + 2] = (byte) Color.blue(colors[i]);
                pixels[i * 4 + 3] = (byte) Color.alpha(colors[i]);
            }
        }
        image.set(b.getWidth(), b.getHeight(), depth, pixels);
        image.attached = b;
        return true;
    }

    /** The pixels as colours: 4 bytes as R, G, B, A; 1 byte as the alpha of black, or as opaque grey. */
    private static int[] colors(Image image, boolean greyAsAlpha) {
        int[] colors = new int[image.count()];
        byte[] p = image.pixels;
        for (int i = 0; i < colors.length; i++) {
            int o = i * image.bytesPerPixel;
            int grey = p[o] & 0xff;
            colors[i] = image.bytesPerPixel == 4 ? Color.argb(p[o + 3] & 0xff, p[o] & 0xff, p[o + 1] & 0xff, p[o + 2] & 0xff)
                    : greyAsAlpha ? Color.argb(grey, 0, 0, 0) : Color.rgb(grey, grey, grey);
        }
        return colors;
    }

    /** A buffer's pixels as colours (as colors above, grey opaque), for the other engine stand-ins. */
    public static int[] colorsOf(long handle) {
        return colors(read(handle), false);
    }

    public static boolean CImageBuffer_DetachAndroidBitmap(long handle, CImageBuffer self) {
        Image image = images.get(handle);
        if (image == null || image.attached == null) {
            return false;
        }
        Bitmap b = image.attached;
        image.attached = null;
        if (b.isRecycled() || !b.isMutable() || b.getWidth() != image.width || b.getHeight() != image.height) {
            return false;
        }
        b.setPixels(colors(image, b.getConfig() == Bitmap.Config.ALPHA_8), 0, image.width, 0, 0, image.width, image.height);
        return true;
    }

    public static boolean CImageBuffer_SwapColorChannel__SWIG_0(long handle, CImageBuffer self) {
        Image image = images.get(handle);
        if (image == null || image.bytesPerPixel < 3) {
            return false;
        }
        for (int o = 0; o < image.pixels.length; o += image.bytesPerPixel) {
            byte first = image.pixels[o];
            image.pixels[o] = image.pixels[o + 2];
            image.pixels[o + 2] = first;
        }
        return true;
    }

    public static boolean CImageBuffer_SwapColorChannel__SWIG_1(long source, CImageBuffer sourceBuffer, long target, CImageBuffer targetBuffer) {
        return CImageBuffer_CopyImageBufferToImageBuffer__SWIG_0(source, sourceBuffer, target, targetBuffer, 0L, null)
                && CImageBuffer_SwapColorChannel__SWIG_0(target, targetBuffer);
    }

    public static boolean CImageBuffer_CopyImageBufferToImageBuffer__SWIG_0(long source, CImageBuffer sourceBuffer, long target, CImageBuffer targetBuffer, long roi, UIImageROI roiObject) {
        Image from = images.get(source);
        Image to = images.get(target);
        if (from == null || to == null) {
            return false;
        }
        to.set(from.width, from.height, from.bytesPerPixel, from.pixels.clone());
        return true;
    }

    public static boolean CImageBuffer_ConvertColorDepth(long source, CImageBuffer sourceBuffer, long target, CImageBuffer targetBuffer) {
        Image from = images.get(source);
        Image to = images.get(target);
        return from != null && to != null && convert(from, to);
    }

    public static boolean CImageBuffer_ConvertAlphaMask(long handle, CImageBuffer self, float threshold, boolean invert, boolean flip, boolean normalize) {
        Image image = images.get(handle);
        if (image == null) {
            return false;
        }
        int n = image.count();
        int[] values = new int[n];
        int min = 255;
        int max = 0;
        for (int i = 0; i < n; i++) {
            values[i] = image.grey(i);
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        int depth = image.bytesPerPixel;
        byte[] out = new byte[image.pixels.length];
        for (int i = 0; i < n; i++) {
            int value = normalize && max > min ? (values[i] - min) * 255 / (max - min) : values[i];
            int mask = value >= threshold ? 255 : 0;
            if (invert) {
                mask = 255 - mask;
            }
            int row = flip ? image.height - 1 - i / image.width : i / image.width;
            int o = (row * image.width + i % image.width) * depth;
            for (int c = 0; c < depth; c++) {
                out[o + c] = (byte) (c == 3 ? 255 : mask);
            }
        }
        image.pixels = out;
        return true;
    }

    public static float CImageBuffer_GetMaskRatio(long handle, CImageBuffer self) {
        Image image = images.get(handle);
        if (image == null || image.count() == 0) {
            return 0f;
        }
        long sum = 0;
        for (int i = 0; i < image.count(); i++) {
            sum += image.grey(i);
        }
        return sum / (255f * image.count());
    }

    public static boolean CImageBuffer_DumpToFile(long handle, CImageBuffer self, String path) {
        Image image = images.get(handle);
        if (image == null || image.count() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(colors(image, false), image.width, image.height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    public static void CImageBuffer_Destroy(long handle, CImageBuffer self) {
        Image image = images.get(handle);
        if (image != null) {
            image.attached = null;
            image.set(0, 0, image.bytesPerPixel, new byte[0]);
        }
    }

    public static long CImageBuffer_GetWidth(long handle, CImageBuffer self) {
        return read(handle).width;
    }

    public static long CImageBuffer_GetHeight(long handle, CImageBuffer self) {
        return read(handle).height;
    }

    public static long CImageBuffer_GetLength(long handle, CImageBuffer self) {
        return read(handle).pixels.length;
    }

    public static long CImageBuffer_GetBytesPerPixel(long handle, CImageBuffer self) {
        return read(handle).bytesPerPixel;
    }

    public static int CImageBuffer_GetPixelFormat(long handle, CImageBuffer self) {
        return read(handle).format;
    }

    public static void CImageBuffer_SetPixelFormat(long handle, CImageBuffer self, int pixelFormat) {
        Image image = images.get(handle);
        if (image != null) {
            Image converted = new Image(pixelFormat);
            convert(image, converted);
            image.set(converted.width, converted.height, converted.bytesPerPixel, converted.pixels);
        }
    }

    public static void CImageBuffer_SetAccessMode(long handle, CImageBuffer self, int accessMode) {
        Image image = images.get(handle);
        if (image != null) {
            image.accessMode = accessMode;
        }
    }
}
