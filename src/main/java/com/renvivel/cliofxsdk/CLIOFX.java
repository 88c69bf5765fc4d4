/*
 * Runs native image models on Android bitmaps. Each public method flattens the bitmap's pixels
 * into a byte array and passes it, with the model directory and size, to a native method. It then
 * turns the native result into a Java value: three floats, an RGBA bitmap, an alpha mask or
 * bounding boxes. Output arrays are allocated here and filled by native code, so their sizes bound
 * what that code may write.
 */
package com.renvivel.cliofxsdk;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;

import base.AppContextHolder;

import com.pf.common.utility.Logger;

public class CLIOFX {

    /**
     * Expects one byte per pixel (width*height bytes); copyPixelsFromBuffer throws if the buffer
     * holds fewer bytes than the bitmap needs.
     */
    private Bitmap toAlphaBitmap(byte[] data, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return bitmap;
    }

    private Bitmap toArgbBitmap(byte[] data, int width, int height, int channels) {
        byte[] argb = new byte[width * height * 4];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Any channel count other than 1 or 3 is read as four. With three channels, pixel
                // index 5 reads data[15..17] into argb[20..22] and sets argb[23] opaque.
                int index = y * width + x;
                int i = index * channels;
                int j = index * 4;
                if (channels == 1) { // gray
                    argb[j++] = data[i];
                    argb[j++] = data[i];
                    argb[j++] = data[i];
                    argb[j] = (byte) 0xff;
                }
                else if (channels == 3) { // rgb
                    argb[j++] = data[i++];
                    argb[j++] = data[i++];
                    argb[j++] = data[i];
                    argb[j] = (byte) 0xff;
                }
                else { // rgba
                    argb[j++] = data[i++];
                    argb[j++] = data[i++];
                    argb[j++] = data[i++];
                    argb[j] = data[i];
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        return bitmap;
    }

    private byte[] bitmapToBytes(Bitmap bmp) {
        // Sized as row bytes times height so row padding fits; the bytes keep the bitmap's own
        // pixel format.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
        bmp.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }

    public float[] detectColorization(String modelDir, Bitmap bitmap) {
        byte[] data = bitmapToBytes(bitmap);
        float result[] = new float[3];
        colorizationDetection(modelDir, data, result, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }

    public Bitmap removeObject(String modelDir, Bitmap bitmap, Bitmap maskBitmap) {
        byte[] data = bitmapToBytes(bitmap);
        byte[] maskData = bitmapToBytes(maskBitmap);
        // Four bytes per pixel, so the four-channel branch of toArgbBitmap copies it byte for
        // byte.
        byte[] out = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
        objectRemoval(modelDir, data, maskData, out, bitmap.getWidth(), bitmap.getHeight());
        return toArgbBitmap(out, bitmap.getWidth(), bitmap.getHeight(), 4);
    }

    public BoundingBox[] detectPets(String modelDir, Bitmap bitmap) {
        byte[] data = bitmapToBytes(bitmap);
        File dir = new File(AppContextHolder.getContext().getFilesDir(), "pet_model");
        // If the directory is missing and cannot be created, no boxes are returned and native code
        // is never called.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("mkdirs error");
            return new BoundingBox[0];
        }
        return petDetection(modelDir, data, bitmap.getWidth(), bitmap.getHeight());
    }

    public Bitmap detectSalientObject(String modelDir, Bitmap bitmap, boolean isPortrait) {
        byte[] data = bitmapToBytes(bitmap);
        // One mask byte per pixel, wrapped as an alpha-only bitmap.
        byte[] out = new byte[bitmap.getWidth() * bitmap.getHeight()];
        salientObjectDetection(modelDir, data, out, bitmap.getWidth(), bitmap.getHeight(), isPortrait);
        return toAlphaBitmap(out, bitmap.getWidth(), bitmap.getHeight());
    }

    public native void colorizationDetection(String modelDir, byte[] input, float[] output, int width, int height);

    public native void objectRemoval(String modelDir, byte[] input, byte[] mask, byte[] output, int width, int height);

    public native BoundingBox[] petDetection(String modelDir, byte[] input, int width, int height);

    public native void salientObjectDetection(String modelDir, byte[] input, byte[] output, int width, int height, boolean isPortrait);
}
