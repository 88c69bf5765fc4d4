/*
 * Runs the background-removal channel in order. apply gives null before any mask exists, and
 * getBackgroundRemovalMask builds a mask at an asked size from PNG bytes and a model path.
 * changeMask and getRecentMask each replace the mask that apply returns afterwards, and bad inputs
 * give null. A second test checks getSystemInfo's RAM figure against /proc/meminfo.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRemovalPluginTest {
    private static final String CHANNEL = "plugins.yce/backgroundRemovalService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theSubjectMaskComesAtTheAskedSizeAndApplyGivesTheLatestMask() throws Exception {
        Dart dart = Dart.start();
        String model = folder.newFile("sod.model").getPath();
        // A 60 x 40 white image with a blue block from (20, 10) to (40, 30), so the block covers
        // the centre.
        byte[] image = TestImages.png(60, 40, (x, y) -> TestImages.inside(x, y, 20, 10, 40, 30) ? Color.BLUE : Color.WHITE);
        // No mask exists yet, so apply has nothing to hand back.
        assertNull(dart.success(CHANNEL, "apply", null));
        // The arguments are the image bytes, width 30, height 20, the model path and a flag.
        // Halving 60 x 40 maps the block to (10, 5)–(20, 15), so (15, 10) falls inside it and (2,
        // 2) falls outside.
        Bitmap mask = TestImages.decode(dart.success(CHANNEL, "getBackgroundRemovalMask", Arrays.asList(image, 30, 20, model, false)));
        assertEquals(30, mask.getWidth());
        assertEquals(20, mask.getHeight());
        // The subject is in the mask's alpha.
        assertEquals(255, Color.alpha(mask.getPixel(15, 10)));
        assertEquals(0, Color.alpha(mask.getPixel(2, 2)));
        assertEquals(255, Color.alpha(TestImages.decode(dart.success(CHANNEL, "apply", null)).getPixel(15, 10)));

        // Left half white and right half black, so pixel (20, 10) of the changed mask is black.
        byte[] changed = TestImages.png(30, 20, (x, y) -> x < 15 ? Color.WHITE : Color.BLACK);
        // changeMask reports true, and apply now gives the changed mask with red 0 at (20, 10).
        assertEquals(true, dart.success(CHANNEL, "changeMask", Arrays.asList(changed)));
        assertEquals(0, Color.red(TestImages.decode(dart.success(CHANNEL, "apply", null)).getPixel(20, 10)));
        byte[] recent = TestImages.png(30, 20, (x, y) -> Color.WHITE);
        // getRecentMask takes mask bytes and a number and returns a mask; apply then returns the
        // all-white mask, so this call also replaces the current one.
        assertEquals(255, Color.red(TestImages.decode(dart.success(CHANNEL, "getRecentMask", Arrays.asList(recent, 3))).getPixel(20, 10)));
        assertEquals(255, Color.red(TestImages.decode(dart.success(CHANNEL, "apply", null)).getPixel(20, 10)));

        // No model path, or bytes that are no image: null.
        assertNull(dart.success(CHANNEL, "getBackgroundRemovalMask", Arrays.asList(image, 30, 20, null, false)));
        assertNull(dart.success(CHANNEL, "getBackgroundRemovalMask", Arrays.asList(new byte[] {1, 2}, 30, 20, model, false)));
    }

    @Test
    public void systemInfoGivesTheRamInMegabytes() throws Exception {
        Dart dart = Dart.start();
        // The first line of /proc/meminfo is MemTotal in kB. Stripping every non-digit leaves the
        // number, and dividing by 1024 gives megabytes.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        Map<String, Object> info = dart.success(CHANNEL, "getSystemInfo", null);
        assertEquals(Integer.parseInt(memTotal) / 1024, info.get("ram"));
        // maxFreq must arrive boxed as a Long, not an Integer.
        assertEquals(Long.class, info.get("maxFreq").getClass());
    }
}
