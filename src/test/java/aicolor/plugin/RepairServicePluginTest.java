/*
 * Exercises the repair service channel for photos and videos, using model files that each hold a
 * single byte in a temporary folder. A photo request passes a list of source kind, photo path and
 * three model paths, and gets back a map of repair flags. A video request passes a model folder, a
 * frame rate and a list of PNG frames, and gets back a map of counts and flags. A bad photo path
 * gives an error reply, while a missing model gives null or an error depending on the call.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class RepairServicePluginTest {
    private static final String CHANNEL = "plugins.yce/repairService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one byte to a file of that name under the temporary root, so the file exists and is
     * not empty, and returns its path.
     */
    private String model(String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        java.nio.file.Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    @Test
    public void photoRepairScoresThePhotoWithItsModels() throws Exception {
        Dart dart = Dart.start();
        String photo = EnhanceServicePluginTest.png(folder, EnhanceServicePluginTest.scene(600, 400));
        String sr = model("sr_noise_lighting.tflite");
        String scratch = model("scratch.tflite");
        String blur = model("motion_blur.tflite");
        // A null scratch model makes the whole answer null instead of an error.
        assertNull(dart.success(CHANNEL, "predictPhotoRepair", Arrays.asList("path", photo, sr, null, blur)));

        Map<String, Object> repair = dart.success(CHANNEL, "predictPhotoRepair", Arrays.asList("path", photo, sr, scratch, blur));
        // Exactly these five keys come back; motionBlur is checked only by its presence, and
        // colorType only against three allowed names.
        assertEquals(new HashSet<>(Arrays.asList("sr", "motionBlur", "lighting", "scratch", "colorType")), repair.keySet());
        // Smaller than 1024, soft, a little dark (severity 1 from the lighting model), no lines.
        assertEquals(true, repair.get("sr"));
        assertEquals(1, repair.get("lighting"));
        assertEquals(false, repair.get("scratch"));
        assertTrue(Arrays.asList("colorize", "restore", "deOldify").contains(repair.get("colorType")));
        // A photo path that cannot be read gives an error reply, not null.
        assertEquals(DartMessenger.Reply.ERROR, dart.call(CHANNEL, "predictPhotoRepair", Arrays.asList("path", "/no/such.png", sr, scratch, blur)).kind());

        // The first request's models serve the plugin from then on, so a missing model shows on a new one.
        DartMessenger.Reply reply = Dart.start().call(CHANNEL, "predictPhotoRepair", Arrays.asList("path", photo, sr, "/no/scratch.tflite", blur));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        assertTrue(reply.code(), reply.code().startsWith("No model"));
    }

    /**
     * Builds a 64 by 48 grey PNG in which each pixel's level is grey plus a random 0 to noise
     * inclusive. Grey 10 with noise 60 gives levels 10 to 70, while noise 0 gives a flat frame.
     * The seeded Random shared by the calls makes the frames the same on each run.
     */
    private static byte[] frame(int grey, int noise, Random random) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                int g = grey + random.nextInt(noise + 1);
                bitmap.setPixel(x, y, Color.rgb(g, g, g));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void videoRepairCountsOverTheFrames() throws Exception {
        Dart dart = Dart.start();
        // Only the file's presence in the folder matters here: the request below passes the folder
        // with a trailing slash, not this path.
        model("video_cls_512.tflite");
        Random random = new Random(1);
        // Two dark grainy frames and one bright clean one: noisy and dark on the whole.
        List<byte[]> frames = Arrays.asList(frame(10, 60, random), frame(10, 60, random), frame(200, 0, random));
        String models = folder.getRoot().getPath() + "/";

        // Interpolation is asked for at 12 frames per second but not at 16.5, so the cut-off on
        // frame rate lies between those two values.
        Map<String, Object> repair = dart.success(CHANNEL, "predictVideoRepair", Arrays.asList(models, 12.0, frames));
        assertEquals(true, repair.get("enhance"));
        assertEquals(true, repair.get("denoise"));
        assertEquals(2, repair.get("lighting"));
        assertEquals(true, repair.get("frameInterpolation"));
        assertEquals(false, dart.<Map<String, Object>>success(CHANNEL, "predictVideoRepair", Arrays.asList(models, 16.5, frames)).get("frameInterpolation"));
        // A model folder that does not exist gives a null reply, where a bad photo path gave an
        // error.
        assertNull(dart.success(CHANNEL, "predictVideoRepair", Arrays.asList("/no/models/", 12.0, frames)));
    }
}
