/*
 * Tests the makeup effect platform view, id 3, by reading the red channel of the bitmap its
 * ImageView shows. A 200 by 320 grey photo is set as the source, profiles add makeup over the
 * detected face, and a colour filter from the assets tints the whole image. The second test also
 * counts the image buffers still holding pixels after a new photo or filter, using handles from
 * the JNI proxy.
 */
package app.makeup.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torletro.youcammakeup.jniproxy.CommonJNI;

import host.Dart;

// The face engine's stand-in finds one face, the centred box of half the image's size, and its
// makeup raises the box's colour channels by the effects' intensities.
@RunWith(RobolectricTestRunner.class)
public class MakeupEffectViewTest {
    private static final String VIEW = "plugins.yce/makeup_effect_view_3";

    /**
     * Finds view 3 in the platform view registry and reads one pixel's red from its drawable's
     * bitmap; the coordinates are in the shown 1080-wide bitmap, not the 200 by 320 photo.
     */
    private static int shownRed(Dart dart, int x, int y) {
        ImageView view = (ImageView) dart.engine.getPlatformViewRegistry().getView(3).getView();
        return Color.red(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y));
    }

    @Test
    public void aViewShowsTheMakeupOfItsChannelOverTheFace() {
        Dart dart = Dart.start();
        dart.engine.getPlatformViewRegistry().createView(dart.activity, "makeup_effect_view", 3, null);
        Bitmap photo = Bitmap.createBitmap(200, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(100, 100, 100));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);

        // A null width makes setSourceImage reply false rather than an error.
        assertEquals(false, dart.success(VIEW, "setSourceImage", Arrays.asList(png.toByteArray(), null, 320.0)));
        // Shown 1080 wide: 1080 x 1728, face box [270, 432, 810, 1296]. A second photo replaces
        // the first one's faces.
        assertEquals(true, dart.success(VIEW, "setSourceImage", Arrays.asList(png.toByteArray(), 200.0, 320.0)));
        assertEquals(true, dart.success(VIEW, "setSourceImage", Arrays.asList(png.toByteArray(), 200.0, 320.0)));
        assertEquals(true, dart.success(VIEW, "applyProfiles", Dart.args("skinSmoother", Dart.args("intensity", 20))));
        // (540, 864) is the face centre, where red 100 plus intensity 20 gives 120; (100, 100)
        // lies outside the box and stays at 100.
        assertEquals(120, shownRed(dart, 540, 864));
        assertEquals(100, shownRed(dart, 100, 100));
        assertEquals(true, dart.success(VIEW, "applyProfiles", Dart.args("skinSmoother", Dart.args("intensity", 40))));
        // A new profile at 40 gives 140, not 160, so each applyProfiles replaces the previous one.
        assertEquals(140, shownRed(dart, 540, 864));

        // The warm table (assets) adds 40 to red and takes 40 from blue; at 0.5, half of that.
        assertEquals(true, dart.success(VIEW, "applyEffectFilter", Arrays.asList("filters/warm.png", 0.5)));
        // At strength 0.5, red 100 gains half of 40 and reads about 120; the tolerance of 6 leaves
        // room for rounding.
        assertEquals(120, shownRed(dart, 100, 100), 6);
        // An empty filter path at strength 1.0 leaves no tint, so red is back to 100.
        assertEquals(true, dart.success(VIEW, "applyEffectFilter", Arrays.asList("", 1.0)));
        assertEquals(100, shownRed(dart, 100, 100));
    }

    /**
     * Makes a 200 by 320 PNG of a single grey level, so the photos differ only in that value.
     */
    private static byte[] png(int grey) {
        Bitmap photo = Bitmap.createBitmap(200, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(grey, grey, grey));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    // The image engine stand-in's next handle; the handles given out since then that still hold
    // pixels are the buffers kept.
    private static long nextHandle() {
        // Creating a buffer and deleting it at once reads the handle counter without leaving a
        // buffer behind for buffersKeptSince to count.
        long handle = CommonJNI.new_CImageBuffer__SWIG_1();
        CommonJNI.delete_CImageBuffer(handle);
        return handle;
    }

    private static int buffersKeptSince(long first) {
        int kept = 0;
        // Checks each handle from first up to, but not including, a fresh handle, and counts those
        // with a width above zero; for first 10 and next 13, handles 10, 11 and 12 are checked.
        for (long handle = first, next = nextHandle(); handle < next; handle++) {
            kept += CommonJNI.CImageBuffer_GetWidth(handle, null) > 0 ? 1 : 0;
        }
        return kept;
    }

    @Test
    public void aNewPhotoIsShownInPlaceOfTheLastMakeupAndKeepsNoImageBuffer() {
        Dart dart = Dart.start();
        dart.engine.getPlatformViewRegistry().createView(dart.activity, "makeup_effect_view", 3, null);
        assertEquals(true, dart.success(VIEW, "setSourceImage", Arrays.asList(png(100), 200.0, 320.0)));
        assertEquals(true, dart.success(VIEW, "applyProfiles", Dart.args("skinSmoother", Dart.args("intensity", 20))));
        assertEquals(120, shownRed(dart, 540, 864));

        long first = nextHandle();
        assertEquals(true, dart.success(VIEW, "setSourceImage", Arrays.asList(png(50), 200.0, 320.0)));
        // Setting a second photo must leave no buffer with pixels among the handles made since
        // first.
        assertEquals(0, buffersKeptSince(first));
        // The grey 50 photo shows without the earlier skinSmoother raise, so red at the face
        // centre reads 50.
        assertEquals(50, shownRed(dart, 540, 864));
        first = nextHandle();
        assertEquals(true, dart.success(VIEW, "applyEffectFilter", Arrays.asList("filters/warm.png", 0.5)));
        // Applying a filter must likewise leave no buffer with pixels behind.
        assertEquals(0, buffersKeptSince(first));
    }
}
