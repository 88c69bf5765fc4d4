/*
 * Helpers for the plugin tests: build a PNG from a per-pixel colour function, decode bytes back to
 * a Bitmap, and test whether a point lies inside a rectangle.
 */
package aicolor.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.function.IntBinaryOperator;

/** Images that the tests make: each pixel's colour from its x and y. */
final class TestImages {
    private TestImages() {
    }

    /**
     * Walks the pixels in row-major order, so index i maps to x = i % width and y = i / width; for
     * width 4, index 6 is (2, 1). PNG is lossless, so the quality of 100 has no effect.
     */
    static byte[] png(int width, int height, IntBinaryOperator color) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color.applyAsInt(i % width, i / width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Left and top are inclusive and right and bottom exclusive, so a rectangle from 400 to 800
     * covers 400 columns.
     */
    static boolean inside(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
