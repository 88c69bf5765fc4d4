/*
 * Exercises the reshape helper's companion functions on plain grey bitmaps. These cover face
 * detection and conversion of results to source pixels, building effect profiles from a map keyed
 * by effect name, applying profiles to a bitmap, writing removal masks, and choosing the face that
 * best overlaps a rectangle. On these images the engine reports one face whose box is the middle
 * half of the image. For example, 100 x 100 gives [25, 25, 75, 75] and 400 x 400 gives [100, 100,
 * 300, 300], and the worked numbers below come from that.
 */
package app.reshape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.face.FaceData;
import app.makeup.MakeupMode;
import app.venus.VenusPhotoHolder;

import com.renvivel.yce.effectservice.ImageBufferWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The face engine runs on the placeholder models that VenusModelFile extracts from target/app.apk.
@RunWith(RobolectricTestRunner.class)
public class ApplyEffectHelperTest {
    /**
     * The Kotlin companion object; every helper call in these tests goes through it.
     */
    private static final ApplyEffectHelper.Companion helper = ApplyEffectHelper.Companion;

    /**
     * All three channels are set to the level, so reading a pixel's red channel returns that level
     * directly.
     */
    private static Bitmap grey(int width, int height, int level) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(level, level, level));
        return bitmap;
    }

    private static ArrayList<FaceData> faces(Bitmap bitmap) {
        // Five flags true and the last false; the single-flag call further down shows that the
        // fifth flag alone is enough to read the mouth state.
        return helper.getFaceDataList(bitmap, true, true, true, true, true, false);
    }

    /**
     * Takes alternating key and value arguments in order; an odd count throws
     * ArrayIndexOutOfBoundsException because keyValues[i + 1] is read.
     */
    private static Map<String, Object> profile(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void facesFoundOnTheDetectionImageAreReportedInSourcePixels() {
        // On 200 x 300 the face box is [50, 75, 150, 225], the middle half of the image.
        ArrayList<FaceData> faces = faces(grey(200, 300, 128));
        assertEquals(1, faces.size());

        // The detection image is 200 x 300 and the source is 400 x 600, so the scale is 2: left 50
        // becomes 100, top 75 becomes 150, width 100 becomes 200 and height 150 becomes 300.
        Map<String, Object> result = helper.buildDetectionResult(faces, Arrays.asList(200, 300), Arrays.asList(400, 600), false, false);
        Map<?, ?> rect = (Map<?, ?>) ((List<?>) result.get("rects")).get(0);
        assertEquals(profile("left", 100.0, "top", 150.0, "width", 200.0, "height", 300.0), rect);
        List<?> landmarks = (List<?>) ((List<?>) result.get("landmarks")).get(0);
        // Each face carries 51 landmark points, and each point is a list of x and y.
        assertEquals(51, landmarks.size());
        List<?> first = (List<?>) landmarks.get(0);
        // The first landmark lies 1/8 of the box width and 1/9 of its height inside the box: 100 +
        // 25 = 125 and 150 + 33.33 = 183.33 in source pixels.
        assertEquals(100.0 + 200.0 / 8, (Double) first.get(0), 0.01);
        assertEquals(150.0 + 300.0 / 9, (Double) first.get(1), 0.01);
        assertEquals(Arrays.asList(true), result.get("isMouthOpenList"));
        assertEquals(Arrays.asList(200, 300), result.get("detectedSourceImageSize"));
        // Not in place: the detected face keeps its own pixels.
        assertEquals(50, faces.get(0).getRect().getLeft());

        // A 6 x 6 image is too small for the engine to report any face, so the list comes back
        // empty rather than null.
        assertTrue(faces(grey(6, 6, 128)).isEmpty());

        // Only the open mouth asked for: it is still read for each face.
        assertTrue(helper.getFaceDataList(grey(200, 300, 128), false, false, false, false, true, false).get(0).getMouthState().isMouthOpen());
        // A scaled copy keeps the face's pose: [25, 25, 75, 75] read on a 400 x 400 image.
        FaceData face = faces(grey(100, 100, 128)).get(0);
        // The later 400 x 400 detection is what the face box from the 100 x 100 image is then read
        // against.
        faces(grey(400, 400, 128));
        // getFacePose fills the face's own pose object, so the result built next reports it.
        VenusPhotoHolder.getInstance().getFacePose(face.getRect(), face.getPose());
        Map<String, Object> posed = helper.buildDetectionResult(Arrays.asList(face), Arrays.asList(100, 100), Arrays.asList(200, 200), false, false);
        // yaws and pitches hold one entry per face, in the same order as the rects.
        assertEquals(Arrays.asList(-33.75), posed.get("yaws"));
        assertEquals(Arrays.asList(-33.75), posed.get("pitches"));
    }

    @Test
    public void createProfilesKeepsKnownKeysInOrderAndRejectsABadEnabled() {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("noseEnhance", profile("intensity", 10));
        args.put("noSuchEffect", profile("intensity", 10));
        args.put("faceliftEyes", profile());
        args.put("blemish", profile("enabled", true));
        // Profiles follow the map's insertion order. "noSuchEffect" is dropped, so 4 entries give
        // 3 profiles: CONTOUR_NOSE, FACELIFT and the blemish one.
        List<BaseProfile> profiles = helper.createProfiles(args);
        assertEquals(3, profiles.size());
        assertEquals(MakeupMode.CONTOUR_NOSE, profiles.get(0).getMode());
        assertEquals(MakeupMode.FACELIFT, profiles.get(1).getMode());
        // A profile with no "enabled" key comes out disabled, while "enabled": true enables it.
        assertFalse(profiles.get(1).isEnabled());
        assertTrue(profiles.get(2).isEnabled());

        // Names are aliases rather than mode names: "spots" resolves to UNEVEN_SKINTONE.
        assertEquals(MakeupMode.UNEVEN_SKINTONE, helper.getModeByName("spots"));
        // The lookup is case sensitive, so the capitalised "NoseEnhance" finds nothing and returns
        // null.
        assertNull(helper.getModeByName("NoseEnhance"));

        Map<String, Object> bad = new LinkedHashMap<>();
        bad.put("smile", profile("enabled", "yes"));
        // "enabled" must be a Boolean; the string "yes" fails the cast instead of being read as
        // true or false.
        assertThrows(ClassCastException.class, () -> helper.createProfiles(bad));
    }

    @Test
    public void applyMakeupHandsEveryProfileToTheEngineOverTheFace() {
        // A 64 x 96 image at level 100, whose face box is [16, 24, 48, 72].
        Bitmap source = grey(64, 96, 100);
        FaceData face = faces(source).get(0);
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("skinSmoother", profile("intensity", 20));
        args.put("headSize", profile("intensity", 30));
        List<BaseProfile> profiles = helper.createProfiles(args);

        Bitmap result = helper.applyMakeupToBitmap(RuntimeEnvironment.getApplication(), source, profiles, face, MakeupMode.SKIN_SMOOTHER);
        assertEquals(64, result.getWidth());
        assertEquals(96, result.getHeight());
        // The face box is [16, 24, 48, 72]: marked by 20 + 30 there, untouched outside.
        assertEquals(150, Color.red(result.getPixel(32, 48)));
        assertEquals(100, Color.red(result.getPixel(4, 4)));
        // The source keeps level 100 at the face centre, so the effects were drawn on a new bitmap
        // rather than on the source.
        assertEquals(100, Color.red(source.getPixel(32, 48)));

        // The same model filters on a second face write no further model files.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 x 4 black PNG serves as model bytes. "model" takes one byte array, while "models"
        // takes a list of them.
        grey(4, 4, 0).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> models = new LinkedHashMap<>();
        models.put("eyebrow", profile("intensity", 20, "model", png.toByteArray()));
        models.put("eyelashes", profile("intensity", 20, "models", new ArrayList<>(Arrays.asList(png.toByteArray()))));
        List<BaseProfile> modelProfiles = helper.createProfiles(models);
        File modelDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "model");
        // The first application writes the model files under filesDir/model, and the count is
        // taken only after it.
        helper.applyMakeupToBitmap(RuntimeEnvironment.getApplication(), source, modelProfiles, face, null);
        int files = modelDir.list().length;
        helper.applyMakeupToBitmap(RuntimeEnvironment.getApplication(), source, modelProfiles, face, null);
        assertEquals(files, modelDir.list().length);

        // A removal pass writes the changed region as a mask; other modes run no pass.
        ImageBufferWrapper mask = new ImageBufferWrapper(grey(64, 96, 0));
        // SMILE runs no removal pass, so checkBuffer returns false.
        assertFalse(helper.checkBuffer(MakeupMode.SMILE, mask.getImageBuffer()));
        assertTrue(helper.checkBuffer(MakeupMode.FOREHEAD_LINES, mask.getImageBuffer()));
        Bitmap written = mask.getAndroidBitmap();
        // The mask is 255 at the face centre (32, 48) inside the box and stays 0 at (4, 4) outside
        // it.
        assertEquals(255, Color.red(written.getPixel(32, 48)));
        assertEquals(0, Color.red(written.getPixel(4, 4)));
    }

    @Test
    public void findBestMatchingFacePicksTheLargestOverlap() {
        // Index 0 is the box [25, 25, 75, 75] and index 1 is [100, 100, 300, 300], because each
        // image contributes one face.
        ArrayList<FaceData> faces = new ArrayList<>();
        faces.addAll(faces(grey(100, 100, 128)));
        faces.addAll(faces(grey(400, 400, 128)));
        // Boxes [25, 25, 75, 75] and [100, 100, 300, 300].
        assertEquals(1, helper.findBestMatchingFace(Arrays.asList(90, 90, 280.5, 310), faces));
        // The previous rectangle reaches only into face 1 and picks it, while [0, 0, 60, 60]
        // reaches only into face 0; integers and a double may be mixed in the list.
        assertEquals(0, helper.findBestMatchingFace(Arrays.asList(0, 0, 60, 60), faces));
        // [0, 0, 10, 10] touches neither box, so no face matches and the result is -1.
        assertEquals(-1, helper.findBestMatchingFace(Arrays.asList(0, 0, 10, 10), faces));
        // An empty face list also gives -1 rather than an error.
        assertEquals(-1, helper.findBestMatchingFace(Arrays.asList(0, 0, 60, 60), new ArrayList<>()));
        // A rectangle needs four numbers; three throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> helper.findBestMatchingFace(Arrays.asList(0, 0, 60), faces));
    }
}
