/*
 * Tests the AI colour channel through a started Dart host. needColorize names a style for an
 * image's bytes. applyEffectFilter renders a colour table over the source that setSourceImage set,
 * at that call's size, until clearSourceImage. exportFilterImageWithSource reads a source file and
 * writes the filtered result at full size to a file.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class AiColorServicePluginTest {
    private static final String CHANNEL = "plugins.yce/aiColorService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a 40 x 30 PNG whose left half is the given colour and whose right half is that colour
     * with red and blue swapped, and returns the style name the channel replies with.
     */
    private static String style(Dart dart, int color) {
        byte[] image = TestImages.png(40, 30, (x, y) -> x < 20 ? color : Color.rgb(Color.blue(color), Color.green(color), Color.red(color)));
        return dart.success(CHANNEL, "needColorize", Collections.singletonList(image));
    }

    @Test
    public void needColorizePicksTheStyleThatScoresHighest() {
        Dart dart = Dart.start();
        assertEquals("colorize", style(dart, Color.rgb(90, 90, 90)));
        assertEquals("restore", style(dart, Color.rgb(220, 40, 60)));
        // A faded photo: saturation 0.15.
        assertEquals("deOldify", style(dart, Color.rgb(200, 185, 170)));
        // Bytes that do not decode as an image get a null reply instead of a style.
        assertNull(dart.success(CHANNEL, "needColorize", Collections.singletonList(new byte[] {1, 2, 3})));
    }

    @Test
    public void filtersRenderOverTheSourceAndExportAtFullSize() throws Exception {
        Dart dart = Dart.start();
        // Pixel (x, y) is rgb(2x, y, 100), so red runs from 0 to 238 across the 120 columns.
        Bitmap photo = TestImages.decode(TestImages.png(120, 90, (x, y) -> Color.rgb(2 * x, y, 100)));
        String source = EnhanceServicePluginTest.png(folder, photo);
        // A colour table that maps every colour to one red.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(220, 30, 30));
        String table = EnhanceServicePluginTest.png(folder, red);

        assertEquals(true, dart.success(CHANNEL, "setSourceImage", Arrays.asList(source, "path", 60)));
        Bitmap filtered = TestImages.decode(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(table, "path", 1.0)));
        // The 60 given to setSourceImage bounds the width, so 120 x 90 becomes 60 x 45 with the
        // aspect kept.
        assertEquals(60, filtered.getWidth());
        assertEquals(45, filtered.getHeight());
        assertEquals(220, Color.red(filtered.getPixel(30, 20)), 6);
        assertEquals(30, Color.blue(filtered.getPixel(30, 20)), 6);
        // At 0.3 the red of (121, 40, 100) moves 30% of the way.
        filtered = TestImages.decode(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(table, "path", 0.3)));
        // Worked: 121 + 0.3 × (220 − 121) ≈ 150.7, so 151 within 6.
        assertEquals(151, Color.red(filtered.getPixel(30, 20)), 6);
        assertEquals(true, dart.success(CHANNEL, "clearSourceImage", null));
        // With the source cleared, applyEffectFilter has nothing to render and replies null.
        assertNull(dart.success(CHANNEL, "applyEffectFilter", Arrays.asList(table, "path", 0.5)));

        String out = new File(folder.getRoot(), "out.jpg").getPath();
        assertEquals(true, dart.success(CHANNEL, "exportFilterImageWithSource", Arrays.asList(source, "path", table, "path", 0.8, out)));
        Bitmap exported = TestImages.decode(java.nio.file.Files.readAllBytes(new File(out).toPath()));
        assertEquals(120, exported.getWidth());
        // At full size, (60, 40) is rgb(120, 40, 100), and 0.8 of the way to 220 gives 120 + 80.
        assertEquals(120 + 80, Color.red(exported.getPixel(60, 40)), 6);

        // A "content" source type makes export reply false. setSourceImage with that type and no
        // size is an error reply whose code begins with INVALID_PARAM's message.
        assertEquals(false, dart.success(CHANNEL, "exportFilterImageWithSource", Arrays.asList(source, "content", table, "path", 0.8, out)));
        DartMessenger.Reply reply = dart.call(CHANNEL, "setSourceImage", Arrays.asList(source, "content"));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        assertTrue(reply.code(), reply.code().startsWith(ErrorCode.INVALID_PARAM.getMessage()));
    }
}
