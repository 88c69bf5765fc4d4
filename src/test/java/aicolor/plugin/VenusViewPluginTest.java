/*
 * Tests the venus view platform view through its per-view channel, here for view id 5. A grey 200
 * by 320 photo is set as the source at a shown size. Face detection then reports boxes in photo
 * pixels, makeup is applied to one face or to all, and exportImage writes the shown result so its
 * pixels can be read. Error replies carry string codes: 3 for detecting before a source is set, 1
 * for bad arguments or unknown effects, and 4 for the applyToPlatformView calls shown with a null
 * last argument.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

// The face engine's stand-in finds one face, the centred box of half the image's size, and its
// makeup raises the box's colour channels by the effects' intensities.
@RunWith(RobolectricTestRunner.class)
public class VenusViewPluginTest {
    private static final String VIEW = "plugins.yce/venus_view_5";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps one effect as a map from its name to a map holding its intensity, the shape taken by
     * the apply and export methods.
     */
    private static Map<String, Object> effect(String name, int intensity) {
        return Collections.singletonMap(name, Dart.args("intensity", intensity));
    }

    /**
     * Sends a call that must fail and returns its error code, so each failing case is a one-line
     * check.
     */
    private static String error(Dart dart, String method, Object args) {
        DartMessenger.Reply reply = dart.call(VIEW, method, args);
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        return reply.code();
    }

    /**
     * Exports the view's current image to result.png and decodes it. Each call overwrites the same
     * file, so read the pixel before exporting again.
     */
    private Bitmap result(Dart dart) throws Exception {
        String out = new File(folder.getRoot(), "result.png").getPath();
        assertEquals(true, dart.success(VIEW, "exportImage", Collections.singletonList(out)));
        return BitmapFactory.decodeFile(out);
    }

    @Test
    public void aViewDetectsItsFacesAndShowsMakeupOnThem() throws Exception {
        Dart dart = Dart.start();
        // Registering the view with id 5 is what makes the channel name ending in _5 reach this
        // view.
        dart.engine.getPlatformViewRegistry().createView(dart.activity, "venus_view", 5, null);
        Bitmap photo = Bitmap.createBitmap(200, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(100, 100, 100));
        String source = EnhanceServicePluginTest.png(folder, photo);

        assertEquals("3", error(dart, "detectFaceRect", null));
        // Null width and height make setSourceImage fail with code 1.
        assertEquals("1", error(dart, "setSourceImage", Arrays.asList("path", source, null, null, 160)));
        // Shown at 100 x 160 (face box [25, 40, 75, 120]); the faces are reported in the photo's own pixels.
        assertEquals(true, dart.success(VIEW, "setSourceImage", Arrays.asList("path", source, 300.0, 400.0, 160)));
        assertEquals("4", error(dart, "applyToPlatformView", Arrays.asList(0, effect("skinSmoother", 20), null)));
        Map<String, Object> faces = dart.success(VIEW, "detectFaceRect", null);
        // Scaling the shown box by 200 / 100 = 2 gives left 50, top 80, width 100 and height 160.
        assertEquals(Collections.singletonList(Dart.args("left", 50.0, "top", 80.0, "width", 100.0, "height", 160.0)), faces.get("rects"));
        // detectedSourceImageSize is the shown size of 100 by 160, not the photo's 200 by 320.
        assertEquals(Arrays.asList(100, 160), faces.get("detectedSourceImageSize"));

        assertEquals(true, dart.success(VIEW, "applyToPlatformView", Arrays.asList(0, effect("skinSmoother", 20), "skinSmoother")));
        // (30, 50) in shown pixels lies inside the face box, so red 100 plus intensity 20 gives
        // 120; (5, 5) lies outside and stays at 100.
        assertEquals(120, Color.red(result(dart).getPixel(30, 50)));
        assertEquals(100, Color.red(result(dart).getPixel(5, 5)));
        assertEquals("4", error(dart, "applyToPlatformView", Arrays.asList(1, effect("skinSmoother", 20), null)));
        assertEquals(true, dart.success(VIEW, "applyAllFaceToPlatformView", Collections.singletonList(effect("headSize", 30))));
        // headSize at 30 gives 130 rather than 150, so applying to all faces replaces the earlier
        // skinSmoother instead of adding to it.
        assertEquals(130, Color.red(result(dart).getPixel(30, 50)));

        // The mask of a removal effect: white over the face.
        Bitmap mask = TestImages.decode(dart.success(VIEW, "getEffectMask", Arrays.asList("spots", 0)));
        assertEquals(Color.WHITE, mask.getPixel(30, 50));
        assertEquals(Color.BLACK, mask.getPixel(5, 5));
        assertEquals("1", error(dart, "getEffectMask", Arrays.asList("noSuchEffect", 0)));

        // Exported from the full photo, with the face scaled to it.
        String out = new File(folder.getRoot(), "export.jpg").getPath();
        // On the full 200-wide photo at intensity 40, the face centre (100, 160) reads 140, while
        // (45, 75), just outside the box that starts at (50, 80), stays at 100. The tolerance of 2
        // allows for JPEG loss.
        assertEquals(true, dart.success(VIEW, "exportImageWithSource", Arrays.asList("path", source, 0, effect("skinSmoother", 40), out, 320)));
        Bitmap exported = BitmapFactory.decodeFile(out);
        assertEquals(200, exported.getWidth());
        assertEquals(140, Color.red(exported.getPixel(100, 160)), 2);
        assertEquals(100, Color.red(exported.getPixel(45, 75)), 2);
        // A source kind of content instead of path is refused with code 1.
        assertEquals("1", error(dart, "exportImageWithSource", Arrays.asList("content", source, 0, effect("skinSmoother", 40), out, 320)));
        // The channel name without the view id suffix has no handler for this method.
        assertEquals(DartMessenger.Reply.NOT_IMPLEMENTED, dart.call("plugins.yce/venusView", "detectFaceRect", null).kind());
    }
}
