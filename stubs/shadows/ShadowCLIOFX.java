/*
 * Stand-in for the image-model engine behind com.renvivel.cliofxsdk.CLIOFX (its native methods),
 * which can't be had here: a Robolectric shadow registered in
 * src/test/resources/robolectric.properties, so that CLIOFX.java keeps its lines. It works on the
 * pixels it is handed (4 bytes a pixel = R, G, B, A as an ARGB_8888 bitmap keeps them; fewer =
 * opaque grey from the first byte) by these rules:
 * - Each call needs its model: a model path that names nothing on disk is an error
 *   (IllegalArgumentException), as the engine can't load a model it can't find.
 * - The background colour is the mean of the image's border pixels; a pixel is salient when one
 *   of its channels differs from it by more than 48.
 * - salientObjectDetection: 255 for each salient pixel, else 0 (isPortrait changes nothing).
 * - petDetection: a box labelled "pet" around each 4-connected region of salient pixels that
 *   covers at least 1/100 of the image; none when nothing stands out.
 * - objectRemoval: the pixels whose mask value (grey level, or the one byte) is 128 or more are
 *   filled from their unmasked surroundings, nearest first: each takes the mean of its 4-neighbours
 *   already known, layer by layer inwards; the others are copied. A mask that leaves nothing
 *   unmasked leaves the image as it was.
 * - colorizationDetection: from the mean HSV saturation s of the image, t = min(1, s / 0.3):
 *   {colorize 1 - t, restore t, deOldify 1 - |2t - 1|}, so grey images score highest for
 *   colorize, faded ones for deOldify, colourful ones for restore.
 */
package shadows;

import com.renvivel.cliofxsdk.BoundingBox;
import com.renvivel.cliofxsdk.CLIOFX;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CLIOFX.class)
public class ShadowCLIOFX {
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DY = {0, 0, 1, -1};

    @Implementation
    protected void colorizationDetection(String modelDir, byte[] input, float[] output, int width, int height) {
        int[] p = rgba(modelDir, input, width * height);
        double sum = 0;
        for (int i = 0; i < width * height; i++) {
            int max = Math.max(p[i * 4], Math.max(p[i * 4 + 1], p[i * 4 + 2]));
            int min = Math.min(p[i * 4], Math.min(p[i * 4 + 1], p[i * 4 + 2]));
            sum += max == 0 ? 0 : (max - min) / (double) max;
        }
        float t = (float) Math.min(1, sum / Math.max(1, width * height) / 0.3);
        output[0] = 1 - t;
        output[1] = t;
        output[2] = 1 - Math.abs(2 * t - 1);
    }

    @Implementation
    protected void objectRemoval(String modelDir, byte[] input, byte[] mask, byte[] output, int width, int height) {
        int n = width * height;
        int[] p = rgba(modelDir, input, n);
        int[] m = rgba(modelDir, mask, n);
        boolean[] known = new boolean[n];
        for (int i = 0; i < n; i++) {
            known[i] = (m[i * 4] * 299 + m[i * 4 + 1] * 587 + m[i * 4 + 2] * 114) / 1000 < 128;
        }
        // Breadth first from the unmasked pixels, so that each masked pixel is filled after those nearer the edge of the mask.
        int[] queue = new int[n];
        boolean[] queued = known.clone();
        int tail = 0;
        for (int i = 0; i < n; i++) {
            if (!known[i] && neighbours(i, width, height, known) > 0) {
                queue[tail++] = i;
                queued[i] = true;
            }
        }
        for (int head = 0; head < tail; head++) {
            int i = queue[head];
            int[] sum = new int[4];
            int count = 0;
            for (int d = 0; d < 4; d++) {
                int j = neighbour(i, d, width, height);
                if (j >= 0 && known[j]) {
                    count++;
                    for (int c = 0; c < 4; c++) {
                        sum[c] += p[j * 4 + c];
                    }
                } else if (j >= 0 && !queued[j]) {
                    queue[tail++] = j;
                    queued[j] = true;
                }
            }
            for (int c = 0; c < 4; c++) {
                p[i * 4 + c] = sum[c] / count;
            }
            known[i] = true;
        }
        for (int i = 0; i < n * 4; i++) {
            output[i] = (byte) p[i];
        }
    }

    @Implementation
    protected BoundingBox[] petDetection(String modelDir, byte[] input, int width, int height) {
        boolean[] salient = salient(modelDir, input, width, height);
        List<BoundingBox> boxes = new ArrayList<>();
        int[] queue = new int[width * height];
        for (int start = 0; start < salient.length; start++) {
            if (!salient[start]) {
                continue;
            }
            int minX = width, minY = height, maxX = -1, maxY = -1, tail = 0;
            queue[tail++] = start;
            salient[start] = false;
            for (int head = 0; head < tail; head++) {
                int i = queue[head];
                minX = Math.min(minX, i % width);
                maxX = Math.max(maxX, i % width);
                minY = Math.min(minY, i / width);
                maxY = Math.max(maxY, i / width);
                for (int d = 0; d < 4; d++) {
                    int j = neighbour(i, d, width, height);
                    if (j >= 0 && salient[j]) {
                        salient[j] = false;
                        queue[tail++] = j;
                    }
                }
            }
            if (tail * 100 >= width * height) {
                boxes.add(new BoundingBox(minX, minY, maxX - minX + 1, maxY - minY + 1, "pet"));
            }
        }
        return boxes.toArray(new BoundingBox[0]);
    }

    @Implementation
    protected void salientObjectDetection(String modelDir, byte[] input, byte[] output, int width, int height, boolean isPortrait) {
        boolean[] salient = salient(modelDir, input, width, height);
        for (int i = 0; i < salient.length; i++) {
            output[i] = (byte) (salient[i] ? 255 : 0);
        }
    }

    /** The pixels as R, G, B, A values 0..255, 4 ints a pixel; the model must be on disk. */
    private static int[] rgba(String modelDir, byte[] data, int count) {
        if (modelDir == null || !new File(modelDir).exists()) {
            throw new IllegalArgumentException("No model at " + modelDir);
        }
        int bpp = count == 0 ? 0 : data.length / count;
        int[] out = new int[count * 4];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < 4; c++) {
                out[i * 4 + c] = bpp >= 4 ? data[i * bpp + c] & 0xff : c == 3 ? 255 : data[i * bpp] & 0xff;
            }
        }
        return out;
    }

    private static boolean[] salient(String modelDir, byte[] input, int width, int height) {
        int[] p = rgba(modelDir, input, width * height);
        double[] border = new double[3];
        int count = 0;
        for (int i = 0; i < width * height; i++) {
            int x = i % width, y = i / width;
            if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                count++;
                for (int c = 0; c < 3; c++) {
                    border[c] += p[i * 4 + c];
                }
            }
        }
        boolean[] salient = new boolean[width * height];
        for (int i = 0; i < salient.length; i++) {
            for (int c = 0; c < 3; c++) {
                salient[i] |= Math.abs(p[i * 4 + c] - border[c] / count) > 48;
            }
        }
        return salient;
    }

    /** The index of the pixel next to i in direction d, or -1 past the image's edge. */
    private static int neighbour(int i, int d, int width, int height) {
        int x = i % width + DX[d], y = i / width + DY[d];
        return x < 0 || y < 0 || x >= width || y >= height ? -1 : y * width + x;
    }

    private static int neighbours(int i, int width, int height, boolean[] known) {
        int count = 0;
        for (int d = 0; d < 4; d++) {
            int j = neighbour(i, d, width, height);
            count += j >= 0 && known[j] ? 1 : 0;
        }
        return count;
    }
}
