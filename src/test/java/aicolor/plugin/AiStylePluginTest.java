/*
 * Drives the style plugin's apply method over the simulated Dart channel. A solid 200 x 150 PNG is
 * styled with a model file, and the JPEG it writes is checked for the input's size and the colour
 * at its centre. Then a missing model and a missing input each come back as a message string
 * rather than null.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class AiStylePluginTest {
    private static final String CHANNEL = "plugins.yce/ai_style_service_utils";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void applyWritesTheStyledImageAtTheInputSize() throws Exception {
        Dart dart = Dart.start();
        // The model file is created empty, and only its path is passed along.
        String model = folder.newFile("style_800_608.tflite").getPath();
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(100, 150, 200));
        String input = EnhanceServicePluginTest.png(folder, bitmap);
        String output = new File(folder.getRoot(), "out.jpg").getPath();

        // A null success value means apply reported no error; failures come back as message
        // strings, as the last two calls show.
        assertNull(dart.success(CHANNEL, "apply", Dart.args("modelPath", model, "inputImagePath", input, "outputImagePath", output)));
        Bitmap styled = BitmapFactory.decodeFile(output);
        // The styled image must come back at the input's 200 x 150.
        assertEquals(200, styled.getWidth());
        assertEquals(150, styled.getHeight());
        // (100, 75) is the centre pixel, and the tolerance of 6 allows for JPEG rounding.
        int color = styled.getPixel(100, 75);
        // The stand-in's poster levels of (100, 150, 200), with the channels in their places.
        assertEquals(85, Color.red(color), 6);
        assertEquals(170, Color.green(color), 6);
        assertEquals(170, Color.blue(color), 6);

        String missingModel = dart.success(CHANNEL, "apply", Dart.args("modelPath", "/no/model_800_608.tflite", "inputImagePath", input, "outputImagePath", output));
        assertTrue(missingModel, missingModel.contains("No model"));
        String missingInput = dart.success(CHANNEL, "apply", Dart.args("modelPath", model, "inputImagePath", "/no/such.png", "outputImagePath", output));
        // An unreadable input comes back as the text of a NullPointerException, so the reply
        // starts with that class name.
        assertTrue(missingInput, missingInput.startsWith("java.lang.NullPointerException"));
    }
}
