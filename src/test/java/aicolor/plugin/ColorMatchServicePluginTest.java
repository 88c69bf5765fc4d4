/*
 * Tests the colour-match channel, which renders a colour table, with optional blends and a frame,
 * over a source image into a texture and can export the result to a file. setSourceImage and
 * updateSourceImage put the source on a texture made through another channel. applyEffectFilter
 * then returns a JPEG or null, exportFilterImageWithSource writes the full-size result, and clear
 * forgets the source. The helpers write PNGs into the temporary folder, wait for a texture frame
 * of a given width, and read a JPEG's width or the green of its pixel (30, 22).
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class ColorMatchServicePluginTest {
    private static final String CHANNEL = "plugins.yce/colorMatchService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The channel takes file paths, so the generated PNG is written to a new temporary file.
     */
    private String png(int width, int height, IntBinaryOperator color) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), TestImages.png(width, height, color));
        return file.getPath();
    }

    /**
     * Polls RepairTextureManager until the texture's frame has the given width, or until
     * Dart.TIMEOUT_MS passes, since the frame may be set after the call returns.
     */
    private static boolean shown(int texture, int width) {
        return Dart.await(() -> {
            Bitmap frame = RepairTextureManager.INSTANCE.getFrame((long) texture);
            return frame != null && frame.getWidth() == width;
        }, Dart.TIMEOUT_MS);
    }

    private static int width(byte[] jpeg) {
        return TestImages.decode(jpeg).getWidth();
    }

    private static int green(byte[] jpeg) {
        // (30, 22) is the centre of a 60-wide render of the 120 x 90 source, which makes it 60 x
        // 45.
        return Color.green(TestImages.decode(jpeg).getPixel(30, 22));
    }

    @Test
    public void aColourTableWithBlendsRendersOverTheSourceAndExports() throws Exception {
        Dart dart = Dart.start();
        // The texture id comes from the photoEditCopilot channel as a Number, so it is narrowed to
        // int.
        int texture = dart.<Number>success("photoEditCopilot", "newTexture", null).intValue();
        // Each source pixel is (x, y, 80), so green equals the row; the render's row 22 maps to
        // source row 44.
        String source = png(120, 90, (x, y) -> Color.rgb(x, y, 80));
        // A table that is solid green 200 everywhere, so at full strength the result is green 200
        // whatever the input.
        Map<String, Object> table = Dart.args("colorTable", png(64, 64, (x, y) -> Color.rgb(0, 200, 0)));
        // Grey multiplied over what is outside the face; a frame of a black border round a clear middle.
        String grey = png(30, 30, (x, y) -> Color.GRAY);
        String border = png(30, 30, (x, y) -> TestImages.inside(x, y, 4, 4, 26, 26) ? Color.TRANSPARENT : Color.BLACK);
        // effect is the bare table plus blur, blend and frame entries, while table stays a colour
        // table alone.
        Map<String, Object> effect = new HashMap<>(table);
        effect.putAll(Dart.args("outOfFaceBlur", 0.25,
                "blendSections", Dart.args("outOfFaceBlend", Collections.singletonList(Dart.args("image", grey, "mode", "Multiply"))),
                "frame", Dart.args("image", border, "stretch", Dart.args("left", 4, "top", 4, "right", 26, "bottom", 26))));

        // The arguments are strength, texture and effect; with no source set the call returns
        // null.
        assertNull(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(0.5, null, effect)));
        // The arguments are the source kind 'path', the file, a display width of 60 and the
        // texture id.
        assertEquals(true, dart.success(CHANNEL, "setSourceImage", Arrays.asList("path", source, 60, texture)));
        assertTrue(shown(texture, 60));
        // At strength 1.0 the table replaces the source, giving green 200 at the centre.
        assertEquals(200, green(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(1.0, texture, table))), 6);
        // Half way from the source's green 44.
        assertEquals(122, green(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(0.5, texture, table))), 6);
        // updateSourceImage swaps in the same file at width 40, and the texture comes to show the
        // new width.
        assertEquals(true, dart.success(CHANNEL, "updateSourceImage", Arrays.asList("path", source, 40, texture)));
        assertTrue(shown(texture, 40));
        // With a null texture the result still comes back as a JPEG, at the latest width of 40.
        assertEquals(40, width(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(0.5, null, effect))));
        // An effect whose files are not all there is not applied.
        Map<String, Object> missingBlend = Dart.args("colorTable", source, "blendSections",
                Dart.args("preOutOfFaceBlend", Collections.singletonList(Dart.args("image", "/no/blend.png"))));
        assertNull(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(0.5, null, missingBlend)));
        // A colour table path that does not exist also gives null.
        assertNull(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(0.5, null, Dart.args("colorTable", "/no/table.png"))));

        String out = new File(folder.getRoot(), "out.jpg").getPath();
        // The export uses the source at its full 120 x 90, strength 1.0 and the whole effect.
        assertEquals(true, dart.success(CHANNEL, "exportFilterImageWithSource", Arrays.asList("path", source, 1.0, out, effect)));
        Bitmap exported = BitmapFactory.decodeFile(out);
        assertEquals(120, exported.getWidth());
        // The face (the centred half) keeps the table's green, the grey darkens it outside, the frame is black.
        assertEquals(200, Color.green(exported.getPixel(60, 45)), 6);
        // Color.GRAY has level 136 (0x88), so multiplying gives 200 × 136 / 255 ≈ 106.
        assertEquals(200 * 136 / 255, Color.green(exported.getPixel(15, 45)), 6);
        // (1, 1) lies in the frame's 4-pixel black border.
        assertEquals(0, Color.green(exported.getPixel(1, 1)), 6);
        // A missing blend file makes the export return false.
        assertEquals(false, dart.success(CHANNEL, "exportFilterImageWithSource", Arrays.asList("path", source, 0.8, out, missingBlend)));

        // After clear there is no source, so applyEffectFilter goes back to null.
        assertEquals(true, dart.success(CHANNEL, "clear", null));
        assertNull(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(0.5, null, effect)));
        // dart.call returns the raw reply so that an error can be inspected; a 'content' source is
        // refused with a code starting with INVALID_PARAM's message.
        DartMessenger.Reply reply = dart.call(CHANNEL, "setSourceImage", Arrays.asList("content", source, 60, texture));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        assertTrue(reply.code(), reply.code().startsWith(ErrorCode.INVALID_PARAM.getMessage()));
    }
}
