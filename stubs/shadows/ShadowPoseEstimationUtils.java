/*
 * Stand-in for the native pose engine behind fxlib's PoseEstimationUtils (pose detection, pose
 * landmarks, body segmentation), which can't be had here: a Robolectric shadow registered in
 * src/test/resources/robolectric.properties, so that the class keeps its native declarations; its
 * library is not loaded. It places the pose from the image it is handed, by these rules:
 * - initModel needs both models of at least one byte (else IllegalArgumentException); the other
 *   calls need initModel first (else IllegalStateException).
 * - runPoseDetection gets the source padded to a square (bars on its short sides) and scaled. The
 *   background colour is the mean of the border pixels of the source's part of the square; the
 *   person is every pixel there with a channel more than 48 from it. The body box is the person's
 *   bounding box, upright (angle 0), mapped back to source pixels ([4..7]: x, y, width, height)
 *   and to the working size ([0..3]). [9] (several people) is 1 when a column inside the box holds
 *   no person pixel; [10] (failed) is 1 when no pixel stands out, and the box is then 0.
 * - getLandmarks gives the 33 landmarks (x, y, z, visibility, presence) of a figure standing in
 *   the box, as fractions of the working size: the head points (0-10) at the box's top centre
 *   (0.5, 0.1); the others by pairs, even numbers at 0.25 of the box's width and odd ones (the
 *   person's left) at 0.75, shoulders (11, 12) at 0.25 of its height, elbows 0.4, wrists 0.55,
 *   hands and hips (17-24) 0.6, knees 0.8, ankles and feet 0.95; z 0, both scores 1.
 * - getSegmentation gives the mask of the last crop handed to getLandmarks (256 x 256): 1 where a
 *   pixel stands out from the detection's background colour as above, else 0.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.torletro.clgpuimage.fxlib.PoseEstimationData;
import com.torletro.clgpuimage.fxlib.PoseEstimationUtils;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PoseEstimationUtils.class)
public class ShadowPoseEstimationUtils {
    private static final float[] ROWS = {0.25f, 0.4f, 0.55f, 0.6f, 0.6f, 0.6f, 0.6f, 0.8f, 0.95f, 0.95f, 0.95f};
    private static volatile boolean loaded;
    private static volatile int background;
    private static volatile Bitmap lastCrop;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void initModel(ByteBuffer detection, ByteBuffer pose) {
        if (detection == null || pose == null || detection.capacity() == 0 || pose.capacity() == 0) {
            throw new IllegalArgumentException("Empty pose model");
        }
        loaded = true;
    }

    @Implementation
    protected static float[][] runPoseDetection(Bitmap input, float txratio, float tyratio, float sxratio, float syratio,
            boolean modifyInput, boolean findMultiPerson) {
        checkLoaded();
        float scale = Math.max(sxratio, syratio) / input.getWidth();
        int left = Math.round((Math.max(sxratio, syratio) - sxratio) / 2 / scale);
        int top = Math.round((Math.max(sxratio, syratio) - syratio) / 2 / scale);
        int right = input.getWidth() - left;
        int bottom = input.getHeight() - top;
        background = borderMean(input, left, top, right, bottom);
        int x0 = right, y0 = bottom, x1 = -1, y1 = -1;
        boolean[] columns = new boolean[input.getWidth()];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (standsOut(input.getPixel(x, y))) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                    columns[x] = true;
                }
            }
        }
        float[] result = new float[11];
        if (x1 < 0) {
            result[10] = 1;
            return new float[][]{result};
        }
        for (int x = x0; x <= x1; x++) {
            result[9] = columns[x] ? result[9] : 1;
        }
        result[4] = (x0 - left) * scale;
        result[5] = (y0 - top) * scale;
        result[6] = (x1 - x0 + 1) * scale;
        result[7] = (y1 - y0 + 1) * scale;
        for (int i = 0; i < 4; i++) {
            result[i] = result[i + 4] * (i % 2 == 0 ? txratio / sxratio : tyratio / syratio);
        }
        return new float[][]{result};
    }

    @Implementation
    protected static float[][] getLandmarks(Bitmap crop, float txratio, float tyratio, float sxratio, float syratio,
            PoseEstimationData box, boolean hasBug, boolean isMultiPerson) {
        checkLoaded();
        lastCrop = crop;
        float[] result = new float[33 * 5];
        for (int i = 0; i < 33; i++) {
            float fx = i <= 10 ? 0.5f : i % 2 == 0 ? 0.25f : 0.75f;
            float fy = i <= 10 ? 0.1f : ROWS[(i - 11) / 2];
            result[i * 5] = (box.resizedX + fx * box.resizedBboxWidth) / txratio;
            result[i * 5 + 1] = (box.resizedY + fy * box.resizedBboxHeight) / tyratio;
            result[i * 5 + 3] = 1;
            result[i * 5 + 4] = 1;
        }
        return new float[][]{result};
    }

    @Implementation
    protected static float[][] getSegmentation() {
        checkLoaded();
        Bitmap crop = lastCrop;
        if (crop == null) {
            throw new IllegalStateException("No landmarks run yet");
        }
        float[] mask = new float[256 * 256];
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                mask[y * 256 + x] = standsOut(crop.getPixel(x * crop.getWidth() / 256, y * crop.getHeight() / 256)) ? 1 : 0;
            }
        }
        return new float[][]{mask};
    }

    private static void checkLoaded() {
        if (!loaded) {
            throw new IllegalStateException("Pose models not loaded");
        }
    }

    private static int borderMean(Bitmap image, int left, int top, int right, int bottom) {
        long[] sum = new long[3];
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (x == left || y == top || x == right - 1 || y == bottom - 1) {
                    int c = image.getPixel(x, y);
                    sum[0] += Color.red(c);
                    sum[1] += Color.green(c);
                    sum[2] += Color.blue(c);
                    count++;
                }
            }
        }
        count = Math.max(1, count);
        return Color.rgb((int) (sum[0] / count), (int) (sum[1] / count), (int) (sum[2] / count));
    }

    private static boolean standsOut(int c) {
        int b = background;
        return Math.abs(Color.red(c) - Color.red(b)) > 48 || Math.abs(Color.green(c) - Color.green(b)) > 48
                || Math.abs(Color.blue(c) - Color.blue(b)) > 48;
    }
}
