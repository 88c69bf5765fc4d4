/*
 * Exercises setSoftware on the exif_utils channel with a real JPEG. A valid call writes the
 * Software tag, a null software value is rejected as an invalid argument, and a missing file gives
 * false.
 */
package plugins;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilsPluginTest {
    private static final String CHANNEL = "plugins.yce/exif_utils";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setSoftwareWritesTheTagIntoTheFile() throws Exception {
        Dart dart = Dart.start();
        File jpeg = folder.newFile("a.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // An 8×8 bitmap compressed to JPEG gives ExifInterface a real file to edit.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(true, dart.success(CHANNEL, "setSoftware", Dart.args("path", jpeg.getPath(), "software", "Photo App 1.0")));
        // A fresh ExifInterface reads the tag back from disk, which proves the value was saved to
        // the file.
        assertEquals("Photo App 1.0", new ExifInterface(jpeg.getPath()).getAttribute(ExifInterface.TAG_SOFTWARE));

        // dart.call is used here instead of success, because the reply is an error whose code is
        // checked.
        DartMessenger.Reply reply = dart.call(CHANNEL, "setSoftware", Dart.args("path", jpeg.getPath(), "software", null));
        assertEquals("INVALID_ARGUMENT", reply.code());
        // none.jpg is never created in the temporary folder, so the call reports false.
        assertEquals(false, dart.success(CHANNEL, "setSoftware", Dart.args("path", new File(folder.getRoot(), "none.jpg").getPath(), "software", "x")));
    }
}
