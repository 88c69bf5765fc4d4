/*
 * Stand-in (stubs/) for the native style-transfer engine's AiStyleApi, which can't be had here;
 * only the members that callers use. Rule: the constructor takes the engine library, the model
 * file and a thread count, and the model file must exist (else IllegalArgumentException). process
 * paints the input buffer as a poster: each colour channel is rounded to the nearest of 0, 85, 170
 * and 255, alpha becomes 255. The input's pixels come channel-swapped (B, G, R, A, as the caller
 * swaps them for the model); the output is written into the output buffer from index 0, leaving its
 * position, 4 bytes a pixel in the order that ARGB_8888 bitmaps keep in memory here (R, G, B, A on a
 * device; B, G, R, A under Robolectric's native graphics on a desktop), as the caller copies it
 * into such a bitmap.
 */
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;

public class AiStyleApi {
    /** The byte of red in a pixel: 0 where bitmaps keep R, G, B, A, else 2. */
    private static final int RED = redByte();

    public AiStyleApi(String libraryPath, String modelPath, int threads) {
        if (!new File(modelPath).isFile()) {
            throw new IllegalArgumentException("No model at " + modelPath);
        }
    }

    private static int redByte() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(Color.RED);
        ByteBuffer bytes = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(bytes);
        probe.recycle();
        return bytes.get(0) == (byte) 255 ? 0 : 2;
    }

    private static byte level(int channel) {
        return (byte) (Math.round(channel / 85f) * 85);
    }

    public void process(CImageBuffer input, ByteBuffer output) {
        int[] colors = CommonJNI.colorsOf(CImageBuffer.getHandle(input));
        for (int i = 0; i < colors.length; i++) {
            // Swapped in: what reads as red is the blue channel.
            output.put(i * 4 + RED, level(Color.blue(colors[i])));
            output.put(i * 4 + 1, level(Color.green(colors[i])));
            output.put(i * 4 + 2 - RED, level(Color.red(colors[i])));
            output.put(i * 4 + 3, (byte) 255);
        }
    }
}
