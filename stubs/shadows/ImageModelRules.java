/*
 * Stand-in (stubs/) for the image models that the native engine runs, under the repair detector
 * (ShadowUIRepairDetectorJNI) and the video classifier (ShadowVideoClassifierInference): each score
 * is measured from the pixels handed in and lies in 0..1. On each pixel's grey level
 * g = (299 R + 587 G + 114 B) / 1000:
 * - brightness: mean g / 255. lighting: 1 - brightness (dark pictures score high).
 * - edge strength: h = mean |g(x+1, y) - g(x, y)|, v = mean |g(x, y+1) - g(x, y)|.
 * - blur: 1 - (h + v) / 16, at least 0 (soft or flat pictures score high). motion blur:
 *   |h - v| / (h + v), 0 without edges (sharp along one direction only, as a moving camera leaves).
 * - noise: mean |g - mean of its four neighbours| / 8 over the inner pixels, at most 1.
 * - scratch: 20 x the share of pixels more than 64 levels above or below both neighbours along a
 *   row or a column (lines one pixel wide), at most 1.
 * - text: the share of ink or paper pixels: grey within 48 of black or white, saturation below 0.25.
 * - anime: the share of vivid pixels: saturation at least 0.6 and brightest channel at least 128.
 * Saturation is (max - min) / max of R, G and B.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;

final class ImageModelRules {
    private final int[] colors;
    private final int[] grey;
    private final int width;
    private final int height;

    ImageModelRules(int[] colors, int width, int height) {
        this.colors = colors;
        this.width = width;
        this.height = height;
        grey = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            grey[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        }
    }

    static ImageModelRules of(Bitmap bitmap) {
        int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new ImageModelRules(colors, bitmap.getWidth(), bitmap.getHeight());
    }

    private static float share(long count, long of) {
        return of == 0 ? 0f : Math.min(1f, (float) count / of);
    }

    private int g(int x, int y) {
        return grey[y * width + x];
    }

    float brightness() {
        long sum = 0;
        for (int v : grey) {
            sum += v;
        }
        return share(sum, 255L * grey.length);
    }

    float lighting() {
        return 1f - brightness();
    }

    /** { blur, motion blur }. */
    float[] blur() {
        long h = 0;
        long v = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                h += x + 1 < width ? Math.abs(g(x + 1, y) - g(x, y)) : 0;
                v += y + 1 < height ? Math.abs(g(x, y + 1) - g(x, y)) : 0;
            }
        }
        float mh = (float) h / Math.max(1, (width - 1) * height);
        float mv = (float) v / Math.max(1, width * (height - 1));
        float motion = mh + mv == 0 ? 0f : Math.abs(mh - mv) / (mh + mv);
        return new float[] {Math.max(0f, 1f - (mh + mv) / 16f), motion};
    }

    float noise() {
        long sum = 0;
        long count = 0;
        for (int y = 1; y + 1 < height; y++) {
            for (int x = 1; x + 1 < width; x++) {
                sum += Math.abs(4 * g(x, y) - g(x - 1, y) - g(x + 1, y) - g(x, y - 1) - g(x, y + 1));
                count++;
            }
        }
        return share(sum, count * 4L * 8);
    }

    float scratch() {
        long lines = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = g(x, y);
                boolean row = x > 0 && x + 1 < width && standsOut(c, g(x - 1, y), g(x + 1, y));
                boolean column = y > 0 && y + 1 < height && standsOut(c, g(x, y - 1), g(x, y + 1));
                lines += row || column ? 1 : 0;
            }
        }
        return share(lines * 20, grey.length);
    }

    private static boolean standsOut(int c, int a, int b) {
        return (c - a > 64 && c - b > 64) || (a - c > 64 && b - c > 64);
    }

    private static float saturation(int c) {
        int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
        int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
        return max == 0 ? 0f : (float) (max - min) / max;
    }

    float text() {
        long ink = 0;
        for (int i = 0; i < colors.length; i++) {
            ink += (grey[i] < 48 || grey[i] > 207) && saturation(colors[i]) < 0.25f ? 1 : 0;
        }
        return share(ink, colors.length);
    }

    float anime() {
        long vivid = 0;
        for (int c : colors) {
            vivid += saturation(c) >= 0.6f && Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) >= 128 ? 1 : 0;
        }
        return share(vivid, colors.length);
    }
}
