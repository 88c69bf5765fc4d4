package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class AdjustServicePluginTest {
    private static final String CHANNEL = "plugins.yce/adjustService";

    /** A dark JPEG of width x height: its left half dark blue, its right half dark red. */
    static File darkJpeg(File dir, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % width < width / 2 ? Color.rgb(0, 0, 90) : Color.rgb(90, 0, 0);
        }
        File file = new File(dir, "dark.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static Bitmap export(Dart dart, File source) throws IOException {
        File out = new File(dart.activity.getCacheDir(), "out.jpg");
        assertEquals(true, dart.success(CHANNEL, "exportImageWithSource", Arrays.asList("path", source.getPath(), out.getPath(), 40)));
        byte[] bytes = Files.readAllBytes(out.toPath());
        assertTrue(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A call that redraws the texture, answered once the texture shows the new frame: the texture
     * is drawn in the background from the plugin's bitmap, which the next call may recycle. A
     * 1 x 1 frame goes first, so the plugin's frame is told by its size.
     */
    private static <T> T redraw(Dart dart, int texture, String method, Object arguments) {
        RepairTextureManager.INSTANCE.updateFrame(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), (long) texture);
        T value = dart.success(CHANNEL, method, arguments);
        assertTrue(Dart.await(() -> RepairTextureManager.INSTANCE.getFrame((long) texture).getWidth() > 1, Dart.TIMEOUT_MS));
        return value;
    }

    /** Whether a handler's success reply to a call without arguments came on the main thread. */
    static boolean repliesOnMainThread(MethodChannel.MethodCallHandler handler, String method) {
        Boolean[] onMain = new Boolean[1];
        handler.onMethodCall(new MethodCall(method, null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
        assertTrue(Dart.await(() -> onMain[0] != null, Dart.TIMEOUT_MS));
        return onMain[0];
    }

    /** How much redder the red half is than the blue half just across the edge. */
    private static int redStep(Bitmap bitmap) {
        return Color.red(bitmap.getPixel(42, 30)) - Color.red(bitmap.getPixel(38, 30));
    }

    @Test
    public void adjustmentsAreSetAndReadBackUnderTheirNamesAndExportedAtTheSourceSize() throws Exception {
        Dart dart = Dart.start();
        int texture = dart.<Number>success("photoEditCopilot", "newTexture", null).intValue();
        File source = darkJpeg(dart.activity.getCacheDir(), 80, 60);
        dart.success(CHANNEL, "clear", null);
        assertEquals(true, dart.success(CHANNEL, "init", null));
        // No source image yet: nothing to render or read; a missing file is an error reply.
        assertEquals(false, dart.success(CHANNEL, "applyToTexture", Arrays.asList("adjustExposure", 10.0, null, true, texture)));
        assertNull(dart.success(CHANNEL, "getCurrentArgs", null));
        DartMessenger.Reply missing = dart.call(CHANNEL, "setSourceImage", Arrays.asList("path", "/nonexistent.jpg", 40, texture));
        assertEquals(DartMessenger.Reply.ERROR, missing.kind());

        assertEquals(true, redraw(dart, texture, "setSourceImage", Arrays.asList("path", source.getPath(), 40, texture)));
        Map<String, Double> set = new HashMap<>();
        String[] keys = {"adjustExposure", "adjustBrightness", "adjustContrast", "adjustHighlights", "adjustShadows", "adjustLight", "adjustDark"};
        for (int i = 0; i < keys.length; i++) {
            set.put(keys[i], 10.0 + i);
            assertEquals(true, redraw(dart, texture, "applyToTexture", Arrays.asList(keys[i], 10.0 + i, null, true, texture)));
        }
        // An unknown key changes no tone value.
        assertEquals(true, redraw(dart, texture, "applyToTexture", Arrays.asList("adjustUnknown", 50.0, null, true, texture)));
        assertEquals(set, dart.success(CHANNEL, "getCurrentArgs", null));

        Map<String, Double> auto = redraw(dart, texture, "applyAutoToTexture", Arrays.asList(texture));
        assertTrue(auto.get("adjustExposure") > 50);
        assertEquals(auto, dart.success(CHANNEL, "getCurrentArgs", null));
        assertEquals(true, redraw(dart, texture, "undoAutoTone", Arrays.asList(set, texture)));
        assertEquals(set, dart.success(CHANNEL, "getCurrentArgs", null));

        // With the tone back at zero, a blue hue turn makes the blue half purple and leaves the red half.
        Map<String, Double> zero = new HashMap<>();
        set.keySet().forEach(key -> zero.put(key, 0.0));
        redraw(dart, texture, "undoAutoTone", Arrays.asList(zero, texture));
        assertEquals(true, redraw(dart, texture, "applyToTexture", Arrays.asList("adjustHslHue", 100.0, "blue", false, texture)));
        Bitmap exported = export(dart, source);
        assertEquals(80, exported.getWidth());
        assertEquals(60, exported.getHeight());
        assertTrue(Color.red(exported.getPixel(10, 30)) > 30);
        assertTrue(Color.red(exported.getPixel(70, 30)) > 70 && Color.blue(exported.getPixel(70, 30)) < 20);

        // Warmer: more red; a green tint: more green; sharpen: a steeper edge.
        redraw(dart, texture, "applyToTexture", Arrays.asList("adjustTemperature", 50.0, null, true, texture));
        Bitmap warm = export(dart, source);
        assertTrue(Color.red(warm.getPixel(70, 30)) > Color.red(exported.getPixel(70, 30)) + 15);
        redraw(dart, texture, "applyToTexture", Arrays.asList("adjustTint", -30.0, null, true, texture));
        Bitmap green = export(dart, source);
        assertTrue(Color.green(green.getPixel(70, 30)) > Color.green(warm.getPixel(70, 30)) + 10);
        redraw(dart, texture, "applyToTexture", Arrays.asList("adjustSharpen", 100.0, null, true, texture));
        assertTrue(redStep(export(dart, source)) > redStep(green) + 12);

        assertEquals(true, dart.success(CHANNEL, "clear", null));
        assertNull(dart.success(CHANNEL, "getCurrentArgs", null));
    }

    @Test
    public void repliesComeOnTheMainThread() {
        Dart.start();
        assertTrue(repliesOnMainThread(new AdjustServicePlugin.AdjustMethodHandler(), "getCurrentArgs"));
    }
}
