/*
 * Walks the face-effect channel through a whole session. A photo is set on a texture, faces are
 * detected and reported in the photo's pixels, and profiles such as skin smoothing are applied and
 * switched off on the texture. Filters and profiles are exported, face thumbnails and ratios are
 * read, shoulders are found after the pose model files are loaded, and history is flattened. A
 * second test checks that missing files, a wrong source kind and an out-of-range face index give
 * errors or false. The helpers draw grey photos with a blue block, poll the texture for a red
 * level, and check sizes and warm-filter colours.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.nio.file.Files;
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
// makeup raises the box's colour channels by the effects' intensities; the pose stand-in finds the
// person as what stands out from the border colour.
@RunWith(RobolectricTestRunner.class)
public class EffectServicePluginTest {
    private static final String CHANNEL = "plugins.yce/venusService";
    /**
     * With intensities 20 and 30 the centre's red rises by their sum: 40 becomes 90.
     */
    private static final Map<String, Object> PROFILES = Dart.args("skinSmoother", Dart.args("intensity", 20),
            "headSize", Dart.args("intensity", 30));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A grey photo with a person: a blue block. */
    private String photo(int width, int height, int left, int top, int right, int bottom) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 200, 200));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 60, 160));
        new Canvas(photo).drawRect(left, top, right, bottom, paint);
        return EnhanceServicePluginTest.png(folder, photo);
    }

    private String photo() throws Exception {
        // A 300 x 400 photo whose block spans (90, 60) to (210, 380) and so covers the centre
        // (150, 200).
        return photo(300, 400, 90, 60, 210, 380);
    }

    /** Whether the texture comes to show a frame whose pixel (x, y) has this red level. */
    private static boolean shows(int texture, int x, int y, int red) {
        return Dart.await(() -> {
            Bitmap frame = RepairTextureManager.INSTANCE.getFrame((long) texture);
            return frame != null && Color.red(frame.getPixel(x, y)) == red;
        }, Dart.TIMEOUT_MS);
    }

    private String out(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(Arrays.asList(width, height), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
    }

    private static void assertWarm(int width, int height, Bitmap bitmap) {
        assertSize(width, height, bitmap);
        // (10, 10) is grey background, outside the blue block.
        assertEquals(220, Color.red(bitmap.getPixel(10, 10)), 6);
        assertEquals(180, Color.blue(bitmap.getPixel(10, 10)), 6);
    }

    @Test
    public void aPhotoIsDetectedRetouchedFilteredAndExported() throws Exception {
        Dart dart = Dart.start();
        // The texture id comes from the photoEditCopilot channel as a Number.
        int texture = dart.<Number>success("photoEditCopilot", "newTexture", null).intValue();
        String source = photo();
        byte[] bytes = Files.readAllBytes(new File(source).toPath());

        // Shown at 150 x 200 (face box [37, 50, 112, 150]); faces are reported in the photo's pixels.
        assertEquals(true, dart.success(CHANNEL, "setSourceImage", Arrays.asList("path", source, 200, true, texture)));
        // At half size, (75, 100) is the photo's centre, inside the blue block, so red reads 40.
        assertTrue(shows(texture, 75, 100, 40));
        Map<String, Object> detected = dart.success(CHANNEL, "detectFaceRect", null);
        // The shown box doubles back to photo pixels: (37, 50) to (112, 150) becomes left 74, top
        // 100, width 150 and height 200.
        assertEquals(Collections.singletonList(Dart.args("left", 74.0, "top", 100.0, "width", 150.0, "height", 200.0)), detected.get("rects"));
        assertEquals(Arrays.asList(300, 400), detected.get("detectedSourceImageSize"));

        // The arguments are face index 0, the profiles, a null and the texture id.
        assertEquals(true, dart.success(CHANNEL, "applyToTexture", Arrays.asList(0, PROFILES, null, texture)));
        // The centre's red rises by 20 + 30 = 50, while the grey corner outside the face keeps
        // 200.
        assertTrue(shows(texture, 75, 100, 40 + 50));
        assertTrue(shows(texture, 10, 10, 200));
        // A new call replaces the profiles instead of adding to them: red is 40 + 5, not 90 + 5.
        assertEquals(true, dart.success(CHANNEL, "applyToTexture", Arrays.asList(0, Dart.args("skinSmoother", Dart.args("intensity", 5)), null, texture)));
        assertTrue(shows(texture, 75, 100, 40 + 5));
        // With true, switchTextureImage shows the unretouched image again.
        assertEquals(true, dart.success(CHANNEL, "switchTextureImage", Arrays.asList(true, texture)));
        assertTrue(shows(texture, 75, 100, 40));

        // The export is at the photo's full 300 x 400, with the same +50 at its centre.
        assertEquals(true, dart.success(CHANNEL, "exportProfileImageWithSource", Arrays.asList("path", source, PROFILES, out("p.jpg"))));
        Bitmap profiled = BitmapFactory.decodeFile(out("p.jpg"));
        assertSize(300, 400, profiled);
        assertEquals(90, Color.red(profiled.getPixel(150, 200)), 6);
        // The warm table (assets) adds 40 to red and takes 40 from blue; at 0.5 grey 200 gets half of that.
        assertEquals(true, dart.success(CHANNEL, "exportFilterImageWithSource", Arrays.asList("path", source, "filters/warm.png", 0.5, out("f.jpg"))));
        assertWarm(300, 400, BitmapFactory.decodeFile(out("f.jpg")));
        // applyEffectFilter returns JPEG bytes at the shown size of 150 x 200.
        byte[] filtered = dart.success(CHANNEL, "applyEffectFilter", Arrays.asList("filters/warm.png", 0.5));
        assertWarm(150, 200, BitmapFactory.decodeByteArray(filtered, 0, filtered.length));

        // Each thumbnail file maps to its face box in photo pixels, (75, 100) to (225, 300), and
        // the thumbnail is 150 x 200.
        Map<String, List<Integer>> thumbs = dart.success(CHANNEL, "getFaceThumbnail", Arrays.asList(source, folder.getRoot().getPath()));
        assertEquals(Collections.singletonList(Arrays.asList(75, 100, 225, 300)), Arrays.asList(thumbs.values().toArray()));
        assertSize(150, 200, BitmapFactory.decodeFile(thumbs.keySet().iterator().next()));
        // This call takes raw bytes; heightRatio 0.5 equals the face's 200 over the photo's 400.
        List<Map<String, Object>> ratios = dart.success(CHANNEL, "getFaceRectsAndRatio", bytes);
        assertEquals(Dart.args("left", 75, "width", 150, "top", 100, "height", 200, "heightRatio", 0.5), ratios.get(0));

        // Both pose model files are written, one byte each, and the folder path is passed with a
        // trailing slash.
        File models = folder.newFolder("pose");
        Files.write(new File(models, "pose_detection.tflite").toPath(), new byte[]{1});
        Files.write(new File(models, "pose_landmark_full.tflite").toPath(), new byte[]{1});
        assertEquals(Dart.args("success", true), dart.success(CHANNEL, "createShoulderEffect", Collections.singletonList(models.getPath() + "/")));
        // A wide photo: the shoulders sit a quarter into the person's block [300, 100, 500, 580] from
        // each side, a quarter down, and the anchors 30% of the way to the elbows (0.4 down).
        byte[] wide = Files.readAllBytes(new File(photo(800, 600, 300, 100, 500, 580)).toPath());
        Map<String, Object> pose = dart.success(CHANNEL, "getFaceDetectionResult", Dart.args("image", wide, "detectShoulder", true));
        assertEquals(1, ((List<?>) pose.get("rects")).size());
        Map<?, ?> shoulders = (Map<?, ?>) ((List<?>) pose.get("shoulderList")).get(0);
        // The block from x 300 to 500 is 200 wide, so a quarter in from each side gives 350 and
        // 450; the left shoulder gets 450.
        assertEquals(450f, ((Number) shoulders.get("leftShoulderX")).floatValue(), 4);
        assertEquals(350f, ((Number) shoulders.get("rightShoulderX")).floatValue(), 4);
        // The block from y 100 to 580 is 480 tall. The shoulders sit a quarter down at 220 and the
        // elbows 0.4 down at 292, so 30% of the 72 between them is added.
        assertEquals(220f + 0.3f * 72, ((Number) shoulders.get("leftShoulderY")).floatValue(), 4);

        // The arguments are the source kind, path, profiles, output file, face index 0 and 200.
        assertEquals(true, dart.success(CHANNEL, "flattenHistoryImageWithSource", Arrays.asList("path", source, PROFILES, out("h.jpg"), 0, 200)));
        Bitmap flattened = BitmapFactory.decodeFile(out("h.jpg"));
        assertSize(300, 400, flattened);
        assertEquals(90, Color.red(flattened.getPixel(150, 200)), 6);

        assertEquals(true, dart.success(CHANNEL, "clearSourceImage", null));
        // With the source cleared, applyToTexture returns false.
        assertEquals(false, dart.success(CHANNEL, "applyToTexture", Arrays.asList(0, PROFILES, null, texture)));
    }

    @Test
    public void missingFilesAndFacesOutOfRangeAreRefused() throws Exception {
        Dart dart = Dart.start();
        String source = photo();
        // A missing photo file is an error reply, not false.
        DartMessenger.Reply reply = dart.call(CHANNEL, "setSourceImage", Arrays.asList("path", "/no/photo.png", 200, false));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        reply = dart.call(CHANNEL, "setSourceImage", Arrays.asList("content", source, 200, false));
        assertTrue(reply.code(), reply.code().startsWith(ErrorCode.INVALID_PARAM.getMessage()));
        // detectFaceRect with no source set is an error, as is createShoulderEffect with a folder
        // that does not exist.
        assertEquals(DartMessenger.Reply.ERROR, dart.call(CHANNEL, "detectFaceRect", null).kind());
        assertEquals(DartMessenger.Reply.ERROR, dart.call(CHANNEL, "createShoulderEffect", Collections.singletonList("/no/models/")).kind());

        assertEquals(true, dart.success(CHANNEL, "setSourceImage", Arrays.asList("path", source, 200, false)));
        // Detection finds one face here, so face index 1 below is out of range.
        dart.success(CHANNEL, "detectFaceRect", null);
        // Face index 1 with texture 0 returns false.
        assertEquals(false, dart.success(CHANNEL, "applyToTexture", Arrays.asList(1, PROFILES, null, 0)));
        // Flattening with face index 1 returns false as well.
        assertEquals(false, dart.success(CHANNEL, "flattenHistoryImageWithSource", Arrays.asList("path", source, PROFILES, out("h.jpg"), 1, 200)));
        assertEquals(false, dart.success(CHANNEL, "exportProfileImageWithSource", Arrays.asList("path", source, PROFILES, out("p.jpg"), null, 1)));
        assertEquals(false, new File(out("p.jpg")).exists());
    }
}
