/*
 * Drives the pet detection channel through a started Dart host and checks its replies. Each call
 * sends a PNG built in memory and a model path in a temporary folder. The first test draws one
 * brown rectangle on white and expects exactly one box labelled pet, with its edges in the source
 * image's pixels. The second test expects a null reply for an empty model path, and an error reply
 * for undecodable bytes or for a model file that does not exist.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class PetDetectionPluginTest {
    private static final String CHANNEL = "plugins.yce/petDetectionService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packs the two arguments under the keys imageData and modelPath; an empty path is passed
     * through unchanged, and the second test relies on that.
     */
    private static Map<String, Object> args(byte[] imageData, String modelPath) {
        Map<String, Object> args = new HashMap<>();
        args.put("imageData", imageData);
        args.put("modelPath", modelPath);
        return args;
    }

    @Test
    public void boxesAroundWhatStandsOutAreReportedInTheSourceImagesPixels() throws Exception {
        Dart dart = Dart.start();
        // newFile creates an empty file, so the model path exists but holds nothing.
        String model = folder.newFile("pet.model").getPath();
        // 1600 x 800 is read at 800 x 400, so the boxes found there are doubled back.
        byte[] image = TestImages.png(1600, 800, (x, y) -> TestImages.inside(x, y, 400, 200, 800, 400) ? Color.rgb(120, 60, 20) : Color.WHITE);
        List<Map<String, Object>> boxes = dart.success(CHANNEL, "getPetDetectionResult", args(image, model));
        assertEquals(1, boxes.size());
        Map<String, Object> box = boxes.get(0);
        // The rectangle spans x 400 to 800 and y 200 to 400, right and bottom exclusive, so left
        // 400, top 200, width 400, height 200; the tolerance of 4 allows for rounding after the
        // halving and doubling.
        assertEquals(400, (Double) box.get("left"), 4);
        assertEquals(200, (Double) box.get("top"), 4);
        assertEquals(400, (Double) box.get("width"), 4);
        assertEquals(200, (Double) box.get("height"), 4);
        assertEquals("pet", box.get("label"));
    }

    @Test
    public void missingInputRepliesNullAndUnreadableInputAnError() throws Exception {
        Dart dart = Dart.start();
        byte[] image = TestImages.png(20, 20, (x, y) -> Color.WHITE);
        // With a valid image, an empty model path gives a null result rather than an error, unlike
        // the two unreadable cases below.
        assertNull(dart.success(CHANNEL, "getPetDetectionResult", args(image, "")));
        String model = folder.newFile("pet.model").getPath();
        assertEquals(DartMessenger.Reply.ERROR, dart.call(CHANNEL, "getPetDetectionResult", args(new byte[] {1, 2, 3}, model)).kind());
        String noModel = new File(folder.getRoot(), "none").getPath();
        assertEquals(DartMessenger.Reply.ERROR, dart.call(CHANNEL, "getPetDetectionResult", args(image, noModel)).kind());
    }
}
