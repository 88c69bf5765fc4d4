/*
 * Checks the enhance channel's mode labels and the plugin's square padding, and holds two image
 * makers that other tests share. preloadModels copies two model files into the app's files/model
 * folder. getEnhanceMode copies them again when they are missing, labels a page of text 'text' and
 * a shaded photo 'photo', and gives null for a missing file. padToSquare is called directly on the
 * plugin to check that the bands above and below mirror the nearest rows.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class EnhanceServicePluginTest {
    private static final String CHANNEL = "plugins.yce/enhanceServicePlugin";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the bitmap as a PNG in a new temporary file and returns its path; other plugin tests
     * reuse it.
     */
    static String png(TemporaryFolder folder, Bitmap bitmap) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Black words on white paper. */
    static Bitmap page() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(36);
        new Canvas(bitmap).drawText("Dear reader, hello", 20, 120, paint);
        return bitmap;
    }

    /** Muted colours shading softly, as in a photo. */
    static Bitmap scene(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red runs from 100 to 179 across and green from 90 to 149 down, with blue fixed
                // at 80.
                bitmap.setPixel(x, y, Color.rgb(100 + 80 * x / width, 90 + 60 * y / height, 80));
            }
        }
        return bitmap;
    }

    @Test
    public void labelsTextAndPhotosCopyingMissingModels() throws Exception {
        Dart dart = Dart.start();
        assertEquals(true, dart.success(CHANNEL, "preloadModels", null));
        File models = new File(dart.activity.getFilesDir(), "model");
        // Exactly two model files are copied.
        assertEquals(2, models.list().length);
        // The models are deleted so that the next call must copy them again.
        for (File model : models.listFiles()) {
            model.delete();
        }

        assertEquals("text", dart.success(CHANNEL, "getEnhanceMode", Arrays.asList("path", png(folder, page()))));
        // getEnhanceMode has restored both model files.
        assertEquals(2, models.list().length);
        assertEquals("photo", dart.success(CHANNEL, "getEnhanceMode", Arrays.asList("path", png(folder, scene(300, 200)))));
        assertNull(dart.success(CHANNEL, "getEnhanceMode", Arrays.asList("path", "/no/such.png")));
    }

    @Test
    public void paddingMirrorsTheRowsNextToEachBandAlsoForAPanorama() {
        EnhanceServicePlugin plugin = new EnhanceServicePlugin();
        // Red above blue: the top band mirrors red rows, the bottom band blue ones.
        Bitmap photo = TestImages.decode(TestImages.png(40, 30, (x, y) -> y < 15 ? Color.RED : Color.BLUE));
        // Padding 40 x 30 to 40 x 40 adds 5 rows above and 5 below; (20, 2) lies in the top band
        // and (20, 37) in the bottom one.
        Bitmap padded = plugin.padToSquare(photo, 40);
        assertEquals(Color.RED, padded.getPixel(20, 2));
        assertEquals(Color.BLUE, padded.getPixel(20, 37));
        // 40 x 10 leaves bands of 15 rows: the 10 rows next to the image mirror it.
        Bitmap panorama = TestImages.decode(TestImages.png(40, 10, (x, y) -> y < 5 ? Color.RED : Color.BLUE));
        padded = plugin.padToSquare(panorama, 40);
        // Rows 0–14 are the top band, 15–24 the image and 25–39 the bottom band. Row 14 mirrors
        // red image row 0, and row 25 mirrors blue image row 9.
        assertEquals(Color.RED, padded.getPixel(20, 14));
        assertEquals(Color.BLUE, padded.getPixel(20, 25));
    }
}
