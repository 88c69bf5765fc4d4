/*
 * Stand-in (stubs/) for the GPU image library's colour-table (look-up) filter, with the blends it
 * applies (BlendImage) and its frame (Frame) as plain types. It keeps what it is built with and its
 * strength (setStrength: 0..1). init reads the colour table (a file, or "asset://NAME" from the
 * assets it is given); one that can't be read is left out. Drawing works on the pixels of the
 * texture drawn (as GlFilter states), in this order:
 * - the colour table: a 512 x 512 image of 8 x 8 tiles of 64 x 64 (any other size is read by the
 *   same fractions, as a GPU samples it); blue picks the tile (tiles run left to right, top to
 *   bottom; between two tiles the two results are mixed), red the column and green the row within
 *   it, read bilinearly;
 * - the blend images before the faces (preOutOfFaceBlend), each stretched over the image and mixed
 *   in by its pixels' alpha, by its mode: normal s, multiply b s, lighten max(b, s), screen
 *   1 - (1 - b)(1 - s), overlay 2 b s where b < 0.5 else 1 - 2 (1 - b)(1 - s) (b the pixel, s the
 *   blend image, each channel 0..1);
 * - outside the face rects only: when outOfFaceBlur, a box blur of radius intensity / 100 x a
 *   twentieth of the shorter side (at least 1 pixel), then the outOfFaceBlend images;
 * - the blend images after the faces (postOutOfFaceBlend);
 * - all that mixed with the input by the strength; then the frame laid over by its alpha, its image
 *   stretched over the image outside its stretch edges' corners (stretch: left, top, right, bottom in
 *   the frame image's pixels; the parts outside them keep their size).
 * Alpha stays as it was.
 */
package com.torletro.clgpuimage;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class ColorTableFilter extends FaceAwareFilter {
    private static final String ASSET = "asset://";

    public final AdvanceEditMode mode;
    public final AdvanceSmoothMode smoothing;
    public final String colorTablePath;
    public final BlendImage[] preOutOfFaceBlend;
    public final boolean outOfFaceBlur;
    public final int outOfFaceBlurIntensity;
    public final BlendImage[] outOfFaceBlend;
    public final BlendImage[] postOutOfFaceBlend;
    public final Frame frame;
    public float strength = 1f;
    private final AssetManager assets;
    private int[] table;
    private int tableWidth;
    private int tableHeight;

    public ColorTableFilter(AdvanceEditMode mode, AdvanceSmoothMode smoothing, String colorTablePath, BlendImage[] preOutOfFaceBlend, boolean outOfFaceBlur,
            int outOfFaceBlurIntensity, BlendImage[] outOfFaceBlend, BlendImage[] postOutOfFaceBlend, Frame frame, AssetManager assets,
            boolean flag, int value, boolean enabled) {
        this.mode = mode;
        this.smoothing = smoothing;
        this.colorTablePath = colorTablePath;
        this.preOutOfFaceBlend = preOutOfFaceBlend;
        this.outOfFaceBlur = outOfFaceBlur;
        this.outOfFaceBlurIntensity = outOfFaceBlurIntensity;
        this.outOfFaceBlend = outOfFaceBlend;
        this.postOutOfFaceBlend = postOutOfFaceBlend;
        this.frame = frame;
        this.assets = assets;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    @Override
    public void onInit() {
        try (InputStream in = colorTablePath.startsWith(ASSET) ? assets.open(colorTablePath.substring(ASSET.length()))
                : new FileInputStream(colorTablePath)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            tableWidth = image == null ? 0 : image.getWidth();
            tableHeight = image == null ? 0 : image.getHeight();
            table = image == null ? null : pixels(image, tableWidth, tableHeight);
        } catch (IOException e) {
            table = null;
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        TextureLoader.Texture texture = TextureLoader.texture(textureId);
        ByteBuffer pixels = texture == null ? null : texture.pixels.get();
        if (pixels == null) {
            return;
        }
        int width = texture.width;
        int height = texture.height;
        int[] source = new int[width * height];
        for (int i = 0; i < source.length; i++) {
            source[i] = Color.argb(pixels.get(4 * i + 3) & 0xff, pixels.get(4 * i) & 0xff, pixels.get(4 * i + 1) & 0xff,
                    pixels.get(4 * i + 2) & 0xff);
        }
        int[] out = source.clone();
        for (int i = 0; table != null && i < out.length; i++) {
            out[i] = lookUp(out[i]);
        }
        blend(out, preOutOfFaceBlend, width, height, null);
        boolean[] outside = new boolean[out.length];
        for (int i = 0; i < out.length; i++) {
            outside[i] = true;
            for (RectF face : faceRects) {
                outside[i] &= !face.contains((i % width + 0.5f) / width, (i / width + 0.5f) / height);
            }
        }
        if (outOfFaceBlur) {
            int radius = Math.max(1, Math.round(outOfFaceBlurIntensity / 100f * Math.min(width, height) / 20));
            int[] blurred = boxBlur(boxBlur(out, width, height, radius, 1, 0), width, height, radius, 0, 1);
            for (int i = 0; i < out.length; i++) {
                out[i] = outside[i] ? blurred[i] : out[i];
            }
        }
        blend(out, outOfFaceBlend, width, height, outside);
        blend(out, postOutOfFaceBlend, width, height, null);
        float amount = Math.max(0, Math.min(1, strength));
        int[] framePixels = frame == null || frame.image == null ? null : pixels(frame.image, frame.image.getWidth(), frame.image.getHeight());
        for (int i = 0; i < out.length; i++) {
            out[i] = mix(source[i], out[i], amount);
            if (framePixels != null) {
                int fx = stretch(i % width, width, frame.image.getWidth(), frame.stretch.left, frame.stretch.right);
                int fy = stretch(i / width, height, frame.image.getHeight(), frame.stretch.top, frame.stretch.bottom);
                int color = framePixels[fy * frame.image.getWidth() + fx];
                out[i] = mix(out[i], color, Color.alpha(color) / 255f);
            }
            pixels.put(4 * i, (byte) Color.red(out[i])).put(4 * i + 1, (byte) Color.green(out[i]))
                    .put(4 * i + 2, (byte) Color.blue(out[i])).put(4 * i + 3, (byte) Color.alpha(source[i]));
        }
    }

    private static int[] pixels(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(bitmap, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /** a moved towards b by t in each colour channel, keeping a's alpha. */
    private static int mix(int a, int b, float t) {
        return Color.argb(Color.alpha(a), Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private int lookUp(int color) {
        float blue = Color.blue(color) / 255f * 63;
        int tile = (int) blue;
        return mix(sample(tile, color), sample(Math.min(63, tile + 1), color), blue - tile);
    }

    /** The table read bilinearly at the colour's red and green within a tile. */
    private int sample(int tile, int color) {
        float tileWidth = tableWidth / 8f;
        float tileHeight = tableHeight / 8f;
        float x = Math.max(0, tile % 8 * tileWidth + Color.red(color) / 255f * (tileWidth - 1));
        float y = Math.max(0, tile / 8 * tileHeight + Color.green(color) / 255f * (tileHeight - 1));
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(tableWidth - 1, x0 + 1);
        int y1 = Math.min(tableHeight - 1, y0 + 1);
        return mix(mix(table[y0 * tableWidth + x0], table[y0 * tableWidth + x1], x - x0),
                mix(table[y1 * tableWidth + x0], table[y1 * tableWidth + x1], x - x0), y - y0);
    }

    private static void blend(int[] out, BlendImage[] blends, int width, int height, boolean[] only) {
        for (int k = 0; blends != null && k < blends.length; k++) {
            int[] image = pixels(blends[k].image, width, height);
            for (int i = 0; i < out.length; i++) {
                if (only == null || only[i]) {
                    int blended = Color.rgb(channel(blends[k].mode, Color.red(out[i]), Color.red(image[i])),
                            channel(blends[k].mode, Color.green(out[i]), Color.green(image[i])),
                            channel(blends[k].mode, Color.blue(out[i]), Color.blue(image[i])));
                    out[i] = mix(out[i], blended, Color.alpha(image[i]) / 255f);
                }
            }
        }
    }

    private static int channel(AdvanceBlendMode mode, int base, int top) {
        float b = base / 255f;
        float s = top / 255f;
        float screen = 1 - (1 - b) * (1 - s);
        switch (mode) {
            case ADVANCE_BLEND_MULTIPLY: return Math.round(b * s * 255);
            case ADVANCE_BLEND_LIGHTEN: return Math.max(base, top);
            case ADVANCE_BLEND_SCREEN: return Math.round(screen * 255);
            case ADVANCE_BLEND_OVERLAY: return Math.round((b < 0.5f ? 2 * b * s : 2 * screen - 1) * 255);
            default: return top;
        }
    }

    /** One pass of a box blur along (dx, dy), the edges repeated. */
    private static int[] boxBlur(int[] pixels, int width, int height, int radius, int dx, int dy) {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int k = -radius; k <= radius; k++) {
                int x = Math.max(0, Math.min(width - 1, i % width + k * dx));
                int y = Math.max(0, Math.min(height - 1, i / width + k * dy));
                int color = pixels[y * width + x];
                alpha += Color.alpha(color);
                red += Color.red(color);
                green += Color.green(color);
                blue += Color.blue(color);
            }
            int n = 2 * radius + 1;
            result[i] = Color.argb(alpha / n, red / n, green / n, blue / n);
        }
        return result;
    }

    /** The frame image's column (or row) for the image's: the parts outside start..end keep their size. */
    private static int stretch(int x, int size, int frameSize, float start, float end) {
        float tail = frameSize - end;
        float f = x < start ? x : x >= size - tail ? x - (size - frameSize) : start + (x - start) * (end - start) / (size - start - tail);
        return Math.max(0, Math.min(frameSize - 1, (int) f));
    }

    /** A blend image and how it blends. */
    public static class BlendImage {
        public Bitmap image;
        public AdvanceBlendMode mode;
    }

    /** A frame image and its stretch edges. */
    public static class Frame {
        public Bitmap image;
        public RectF stretch;
    }
}
