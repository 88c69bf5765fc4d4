/*
 * Tests the image conversion channel, which takes its arguments as positional lists. It converts
 * to JPEG, resizes in memory, names the colour space, and resizes a file to a destination path.
 * The inputs are solid red PNGs of a given size built in memory. The second test covers how each
 * method answers bad input: null for missing bytes or a zero size, an empty array when conversion
 * gets undecodable bytes, and error replies for undecodable bytes on getColorSpace and for a
 * missing source file.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

// Color spaces and undecodable bytes are real only in the native graphics mode.
@RunWith(RobolectricTestRunner.class)
public class ImageConvertPluginTest {
    private static final String CHANNEL = "plugins.yce/image_convert_utils";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a solid red PNG of the given size.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void convertsResizesAndNamesTheColorSpace() throws Exception {
        Dart dart = Dart.start();
        byte[] png = png(40, 30);
        byte[] jpeg = dart.success(CHANNEL, "convertToRGBImage", Arrays.asList(png));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the output is JPEG even for PNG input;
        // masking with 0xFF turns Java's signed bytes into 0 to 255.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(40, decode(jpeg).getWidth());
        // The arguments are bytes, width, height and a quality of 80. The result has exactly the
        // size asked for, with no aspect ratio kept, since 40 by 30 becomes 20 by 10.
        Bitmap resized = decode(dart.success(CHANNEL, "resizeImage", Arrays.asList(png, 20, 10, 80)));
        assertEquals(20, resized.getWidth());
        assertEquals(10, resized.getHeight());
        assertEquals("SRGB", dart.success(CHANNEL, "getColorSpace", Arrays.asList(png)));

        File source = folder.newFile("a.png");
        Files.write(source.toPath(), png);
        String dest = new File(folder.getRoot(), "b.jpg").getPath();
        // The reply is the destination path itself, and the saved file has the 8 by 6 size asked
        // for.
        assertEquals(dest, dart.success(CHANNEL, "resizeAndGetFile", Arrays.asList(source.getPath(), dest, 8, 6, 90)));
        assertEquals(6, BitmapFactory.decodeFile(dest).getHeight());
    }

    @Test
    public void badInputsGiveNullEmptyOrAnError() {
        Dart dart = Dart.start();
        byte[] junk = {1, 2, 3};
        assertNull(dart.success(CHANNEL, "resizeImage", Arrays.asList(null, 20, 10, 80)));
        // A zero width gives null, as does the null input above.
        assertNull(dart.success(CHANNEL, "resizeImage", Arrays.asList(png(4, 4), 0, 10, 80)));
        assertEquals(0, dart.<byte[]>success(CHANNEL, "convertToRGBImage", Arrays.asList(junk)).length);
        DartMessenger.Reply reply = dart.call(CHANNEL, "getColorSpace", Arrays.asList(junk));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        reply = dart.call(CHANNEL, "resizeAndGetFile", Arrays.asList("/no/such.png", "/no/out.jpg", 8, 6, 90));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        // The error code starts with the exception's class name, and more text may follow it,
        // hence startsWith.
        assertEquals(true, reply.code().startsWith("java.io.FileNotFoundException"));
    }
}
