/*
 * Tests the lighting channel. prediction says whether an image needs auto tone: true for a dark
 * JPEG, and false for mid grey or a missing file. exportAutoToneImage writes a brighter image at
 * the source's size. A second test checks that replies arrive on the main thread.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class LightingAutoTunePluginTest {
    private static final String CHANNEL = "plugins.yce/lightingAutoTuneService";

    @Test
    public void aDarkImageNeedsAutoToneAndIsExportedBrighterAtItsSize() throws Exception {
        Dart dart = Dart.start();
        File dir = dart.activity.getCacheDir();
        // darkJpeg, shared from AdjustServicePluginTest, writes an 80 x 60 dark JPEG into the
        // cache folder.
        File dark = AdjustServicePluginTest.darkJpeg(dir, 80, 60);
        Bitmap grey = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Mid grey 128 is the balanced image that needs no tone change.
        grey.eraseColor(Color.rgb(128, 128, 128));
        File balanced = new File(dir, "balanced.jpg");
        try (FileOutputStream out = new FileOutputStream(balanced)) {
            grey.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        assertEquals(true, dart.success(CHANNEL, "prediction", Arrays.asList("path", dark.getPath())));
        assertEquals(false, dart.success(CHANNEL, "prediction", Arrays.asList("path", balanced.getPath())));
        // A missing file gives false, not an error.
        assertEquals(false, dart.success(CHANNEL, "prediction", Arrays.asList("path", new File(dir, "none.jpg").getPath())));

        File out = new File(dir, "auto.jpg");
        // The 40 goes as the last argument, yet the export still comes back at the full 80 x 60.
        assertEquals(true, dart.success(CHANNEL, "exportAutoToneImage", Arrays.asList("path", dark.getPath(), out.getPath(), 40)));
        Bitmap exported = BitmapFactory.decodeFile(out.getPath());
        assertEquals(80, exported.getWidth());
        assertEquals(60, exported.getHeight());
        // Red above 120 at (70, 30) shows that the dark image was brightened.
        assertTrue(Color.red(exported.getPixel(70, 30)) > 120);
    }

    @Test
    public void repliesComeOnTheMainThread() {
        Dart.start();
        assertTrue(AdjustServicePluginTest.repliesOnMainThread(new LightingAutoTunePlugin(), "preloadModels"));
    }
}
