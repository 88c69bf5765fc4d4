/*
 * Stand-in (stubs/) for the native retouch engine (CUIImageRetouch), which can't be had here. It
 * keeps the source buffer of each index (setSource, until clearSource) and the parameters handed
 * to setParam (until reset); layers and update brackets have nothing to keep. Buffers hold B, G, R,
 * A bytes (callers swap channels around the calls). Y is a pixel's luma (299 R + 587 G + 114 B) /
 * 1000 and L = Y / 255. The rules:
 * - getResult (auto tone) measures the source: mean Y m, its standard deviation s and the shares of
 *   pixels with Y > 235, Y > 192, Y < 64 and Y < 20. It returns the recipe
 *   "exposure=..;brightness=..;contrast=..;highlights=..;shadows=..;light=..;dark=.." with exposure
 *   100 log2(118 / m), brightness (118 - m) / 4, contrast 50 - s, highlights -100 share(Y > 235),
 *   shadows 100 share(Y < 20), light -50 share(Y > 192), dark 50 share(Y < 64), each within -100..100.
 * - render writes the source, changed on each colour value c in this order, into the output:
 *   white balance: temperature T (0, as before it is first set, leaves it) shifts by
 *   m = 200 - 10^6 / T mired (T 5000 is neutral), red c + m / 4 and blue c - m / 4, and tint n gives
 *   green c - n / 6, red and blue c + n / 12; exposure c * 2^(exposure / 100); brightness
 *   c + brightness; contrast 128 + (c - 128) (100 + contrast) / 100; then with L of the pixel so
 *   far c + (highlights L + shadows (1 - L) + light L^2 + dark (1 - L)^2) / 2; saturation
 *   Y + (c - Y) (100 + saturation) / 100; then the pixel's hue picks the nearest HSL colour (red 0,
 *   orange 30, yellow 60, green 120, aqua 180, blue 240, purple 270, magenta 300 degrees), whose
 *   entries turn the hue by 0.3 hue degrees and scale HSV saturation and value by
 *   (100 + entry) / 100. Values are clamped to 0..255; alpha is kept. Last, sharpen amount a adds
 *   a / 100 (c - the mean of c over the pixel's 3 x 3 neighbours, edges repeated).
 */
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Color;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CUIImageRetouch {
    private static final float[] HUES = {0, 30, 60, 120, 180, 240, 270, 300};

    private final Map<Integer, CImageBuffer> sources = new ConcurrentHashMap<>();
    private final Map<Integer, IParamBase> params = new ConcurrentHashMap<>();

    public CUIImageRetouch(String libraryPath) {
    }

    public void setSource(int index, BufferDataParam source) {
        sources.put(index, source.buffer);
    }

    public void clearSource(int index) {
        sources.remove(index);
    }

    public void addLayer(int index, int layer, float strength, BufferDataParam source) {
    }

    public void removeLayer(int index, int layer) {
    }

    public void beginUpdate(int index, int layer) {
    }

    public void endUpdate(int index, int layer) {
    }

    public void setParam(int key, IParamBase param, Object extra) {
        params.put(key, param);
    }

    public void reset() {
        params.clear();
    }

    public void destroy() {
        sources.clear();
        params.clear();
    }

    private static int luma(byte[] p, int o) {
        return ((p[o + 2] & 0xff) * 299 + (p[o + 1] & 0xff) * 587 + (p[o] & 0xff) * 114) / 1000;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The auto tone recipe of the index's source; null without a source or pixels. */
    public String getResult(int index, int layer) {
        CImageBuffer source = sources.get(index);
        byte[] p = source == null ? new byte[0] : CommonJNI.pixels(CImageBuffer.getHandle(source));
        int n = p.length / 4;
        if (n == 0) {
            return null;
        }
        double sum = 0;
        double squares = 0;
        int[] shares = new int[4];
        for (int o = 0; o < p.length; o += 4) {
            int y = luma(p, o);
            sum += y;
            squares += y * y;
            shares[0] += y > 235 ? 1 : 0;
            shares[1] += y > 192 ? 1 : 0;
            shares[2] += y < 64 ? 1 : 0;
            shares[3] += y < 20 ? 1 : 0;
        }
        float m = (float) (sum / n);
        float s = (float) Math.sqrt(Math.max(0, squares / n - m * m));
        float[] tone = {(float) (100 * Math.log(118 / Math.max(m, 1)) / Math.log(2)), (118 - m) / 4, 50 - s,
                -100f * shares[0] / n, 100f * shares[3] / n, -50f * shares[1] / n, 50f * shares[2] / n};
        String[] names = {"exposure", "brightness", "contrast", "highlights", "shadows", "light", "dark"};
        StringBuilder recipe = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            recipe.append(String.format(Locale.ROOT, "%s=%.2f;", names[i], clamp(tone[i], -100, 100)));
        }
        return recipe.toString();
    }

    public void render(int index, int layer, int mode, ROIParam roi, BufferDataParam output) {
        CImageBuffer source = sources.get(index);
        byte[] in = source == null ? new byte[0] : CommonJNI.pixels(CImageBuffer.getHandle(source));
        byte[] out = CommonJNI.pixels(CImageBuffer.getHandle(output.buffer));
        ToneSettingParam tone = new ToneSettingParam();
        int saturation = 0;
        HslVibSettingParam hsl = new HslVibSettingParam();
        float[] whiteBalance = new float[2];
        int sharpen = 0;
        for (IParamBase param : params.values()) {
            if (param instanceof WBSettingParam) {
                whiteBalance = UIImageRetouchJNI.whiteBalance(param.handle());
            } else if (param instanceof SharpenSettingParam) {
                sharpen = ((SharpenSettingParam) param).amount;
            } else if (param instanceof ToneSettingParam) {
                tone = (ToneSettingParam) param;
            } else if (param instanceof SaturationSettingParam) {
                saturation = ((SaturationSettingParam) param).saturation;
            } else if (param instanceof HslVibSettingParam) {
                hsl = (HslVibSettingParam) param;
            }
        }
        int[][] entries = new int[3][8];
        boolean anyHsl = false;
        for (int i = 0; i < 8; i++) {
            entries[0][i] = hsl.hue.get(i);
            entries[1][i] = hsl.saturation.get(i);
            entries[2][i] = hsl.luminance.get(i);
            anyHsl |= entries[0][i] != 0 || entries[1][i] != 0 || entries[2][i] != 0;
        }
        float gain = (float) Math.pow(2, tone.exposure / 100);
        float mired = whiteBalance[0] == 0 ? 0 : 200 - 1e6f / whiteBalance[0];
        float[] balance = {whiteBalance[1] / 12 - mired / 4, -whiteBalance[1] / 6, whiteBalance[1] / 12 + mired / 4};
        float[] c = new float[3];
        float[] hsv = new float[3];
        for (int o = 0; o + 3 < Math.min(in.length, out.length); o += 4) {
            for (int k = 0; k < 3; k++) {
                c[k] = 128 + (((in[o + k] & 0xff) + balance[k]) * gain + tone.brightness - 128) * (100 + tone.contrast) / 100;
            }
            float l = clamp((c[2] * 299 + c[1] * 587 + c[0] * 114) / 1000 / 255, 0, 1);
            float lift = (tone.highlights * l + tone.shadows * (1 - l) + tone.light * l * l + tone.dark * (1 - l) * (1 - l)) / 2;
            float y = (c[2] * 299 + c[1] * 587 + c[0] * 114) / 1000 + lift;
            for (int k = 0; k < 3; k++) {
                c[k] = clamp(y + (c[k] + lift - y) * (100 + saturation) / 100, 0, 255);
            }
            if (anyHsl) {
                Color.RGBToHSV((int) c[2], (int) c[1], (int) c[0], hsv);
                int nearest = 0;
                for (int i = 1; i < 8; i++) {
                    if (hueDistance(hsv[0], HUES[i]) < hueDistance(hsv[0], HUES[nearest])) {
                        nearest = i;
                    }
                }
                hsv[0] = ((hsv[0] + 0.3f * entries[0][nearest]) % 360 + 360) % 360;
                hsv[1] = clamp(hsv[1] * (100 + entries[1][nearest]) / 100, 0, 1);
                hsv[2] = clamp(hsv[2] * (100 + entries[2][nearest]) / 100, 0, 1);
                int color = Color.HSVToColor(hsv);
                c[0] = Color.blue(color);
                c[1] = Color.green(color);
                c[2] = Color.red(color);
            }
            for (int k = 0; k < 3; k++) {
                out[o + k] = (byte) Math.round(c[k]);
            }
            out[o + 3] = in[o + 3];
        }
        sharpen(out, (int) output.buffer.getWidth(), sharpen);
    }

    private static void sharpen(byte[] p, int width, int amount) {
        if (amount == 0 || width == 0) {
            return;
        }
        int height = p.length / 4 / width;
        byte[] before = p.clone();
        for (int o = 0; o < width * height * 4; o++) {
            int x = o / 4 % width;
            int y = o / 4 / width;
            int sum = 0;
            for (int i = 0; i < 9; i++) {
                int nx = Math.max(0, Math.min(width - 1, x + i % 3 - 1));
                int ny = Math.max(0, Math.min(height - 1, y + i / 3 - 1));
                sum += before[(ny * width + nx) * 4 + o % 4] & 0xff;
            }
            int c = before[o] & 0xff;
            p[o] = o % 4 == 3 ? before[o] : (byte) Math.round(clamp(c + amount / 100f * (c - sum / 9f), 0, 255));
        }
    }

    private static float hueDistance(float a, float b) {
        float d = Math.abs(a - b) % 360;
        return Math.min(d, 360 - d);
    }
}
