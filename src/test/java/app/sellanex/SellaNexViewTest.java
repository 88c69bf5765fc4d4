/*
 * Drives the paint mask view through its channel, whose "_3" suffix matches the view id 3 passed
 * to createView. init loads a PNG image of a given size, and getMaskFromPlatformView returns a PNG
 * mask: the image's opaque area drawn in green, with painted strokes added and erased strokes cut
 * out. paintPoint draws on the current mask, paintSteps redraws from the image, and reset returns
 * to the image. A bad init or size answers null, and disposing the view removes its channel
 * handler.
 */
package app.sellanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

// The mask is drawn through a Canvas, which draws only in the native graphics mode.
@RunWith(RobolectricTestRunner.class)
public class SellaNexViewTest {
    private static final String CHANNEL = "plugins.yce/sellaNexUtils_3";

    /**
     * A single vertical segment at column x that runs from y 0 to 4 with width 1, covering the
     * full 4-row height; 6.5 covers column 6 and 2.5 covers column 2.
     */
    private static List<Map<String, Object>> stroke(double x, boolean eraser) {
        Map<String, Object> segment = new HashMap<>();
        segment.put("sx", x);
        segment.put("sy", 0.0);
        segment.put("ex", x);
        segment.put("ey", 4.0);
        segment.put("strokeWidth", 1.0);
        segment.put("eraser", eraser);
        return Collections.singletonList(segment);
    }

    /** The mask's alpha at (x, 2) and (4 + x, 2), after checking that the mask is green. */
    private static int[] alphas(Dart dart, int x) {
        // The mask is requested at 8 x 4, the same size as the image, so pixel coordinates map one
        // to one.
        byte[] png = dart.success(CHANNEL, "getMaskFromPlatformView", Arrays.asList(8, 4));
        Bitmap mask = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(0, Color.red(mask.getPixel(x, 2)));
        // Column x lies in the image's opaque left half and column 4 + x in its clear right half.
        return new int[] {Color.alpha(mask.getPixel(x, 2)), Color.alpha(mask.getPixel(4 + x, 2))};
    }

    @Test
    public void theMaskIsTheImageInGreenWithStrokesPaintedAndErased() {
        Dart dart = Dart.start();
        dart.engine.getPlatformViewRegistry().createView(dart.activity, "paint_mask_view", 3, null);
        // An 8x4 image: its left half opaque, its right half clear.
        int[] pixels = new int[32];
        // i % 8 is the column, so columns 0 to 3 are blue and columns 4 to 7 are transparent in
        // every row.
        for (int i = 0; i < 32; i++) {
            pixels[i] = i % 8 < 4 ? Color.BLUE : Color.TRANSPARENT;
        }
        Bitmap image = Bitmap.createBitmap(pixels, 8, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertNull(dart.success(CHANNEL, "init", Arrays.asList(png.toByteArray(), 8, 4)));
        assertEquals(true, dart.success(CHANNEL, "paintPoint", stroke(6.5, false)));
        // Column 1 is opaque in the image, so it appears in the mask at alpha 255.
        assertEquals(255, alphas(dart, 1)[0]);
        // Column 6 was clear in the image, and the stroke painted it in.
        assertEquals(255, alphas(dart, 2)[1]);
        // Column 4 is clear in the image and away from the stroke, so it stays at 0.
        assertEquals(0, alphas(dart, 0)[1]);
        // paintSteps starts again from the image: the first stroke is gone, the eraser cuts.
        assertEquals(true, dart.success(CHANNEL, "paintSteps", stroke(2.5, true)));
        // The eraser cuts column 2 out of the opaque half, and column 6 is clear again because the
        // redraw dropped the first stroke.
        assertEquals(0, alphas(dart, 2)[0]);
        assertEquals(0, alphas(dart, 2)[1]);
        // Column 0 of the image is untouched by the eraser.
        assertEquals(255, alphas(dart, 0)[0]);
        assertEquals(true, dart.success(CHANNEL, "reset", null));
        // reset goes back to the image itself, which restores the erased column 2.
        assertEquals(255, alphas(dart, 2)[0]);

        // A null height makes the call answer null instead of a PNG.
        assertNull(dart.success(CHANNEL, "getMaskFromPlatformView", Arrays.asList(8, null)));
        // Bytes that do not decode as an image make init answer null.
        assertNull(dart.success(CHANNEL, "init", Arrays.asList(new byte[] {1, 2, 3}, 8, 4)));
        assertEquals(true, dart.success(CHANNEL, "reset", null));
        // After the failed init, reset yields a mask with column 0 clear, so no image is left for
        // reset to return to.
        assertEquals(0, alphas(dart, 0)[0]);
    }

    @Test
    public void aDisposedViewLeavesItsChannel() {
        Dart dart = Dart.start();
        // createView returns the view, which is disposed at once; afterwards the channel no longer
        // answers reset.
        dart.engine.getPlatformViewRegistry().createView(dart.activity, "paint_mask_view", 3, null).dispose();
        assertEquals(DartMessenger.Reply.NOT_IMPLEMENTED, dart.messenger.invoke(CHANNEL, "reset", null).kind());
    }
}
