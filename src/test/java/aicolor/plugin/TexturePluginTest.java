/*
 * Checks the texture channel's life cycle. A texture id is made over the channel, a bitmap is
 * drawn into it through the plugin's shared instance, and updatePreviewPhoto saves the current
 * frame. The drawn frame reaches the texture manager asynchronously, so the test polls until a
 * frame is there before asking for the preview. After disposeTexture the renderer no longer knows
 * the id, and the preview call fails with TEXTURE_ERROR.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class TexturePluginTest {
    private static final String CHANNEL = "photoEditCopilot";

    /**
     * Builds the one-entry argument map that each keyed call here takes.
     */
    private static Map<String, Object> args(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return args;
    }

    @Test
    public void aBitmapDrawnIntoANewTextureIsSavedAsJpegUntilTheTextureIsDisposed() {
        Dart dart = Dart.start();
        // The id comes back as some Number, so it is widened to long for the texture and renderer
        // calls.
        long id = dart.<Number>success(CHANNEL, "newTexture", null).longValue();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        TexturePlugin.Companion.getInstance().updateTexture(bitmap, id);
        assertTrue(Dart.await(() -> RepairTextureManager.INSTANCE.getFrame(id) != null, Dart.TIMEOUT_MS));

        File png = new File(dart.activity.getCacheDir(), "preview.png");
        // The path asked for ends in .png, but the saved file keeps the name and folder and ends
        // in .jpg; that returned path is the one decoded below.
        String path = dart.success(CHANNEL, "updatePreviewPhoto", args("path", png.getPath()));
        assertEquals(new File(dart.activity.getCacheDir(), "preview.jpg").getPath(), path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(8, saved.getWidth());
        // JPEG is lossy, so green is checked above 200 and red below 60 rather than for exact
        // values.
        assertTrue(Color.green(saved.getPixel(4, 3)) > 200 && Color.red(saved.getPixel(4, 3)) < 60);
        // A frame handed out stays usable when the next frame is drawn.
        Bitmap shown = RepairTextureManager.INSTANCE.getFrame(id);
        RepairTextureManager.INSTANCE.updateFrame(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), id);
        assertFalse(shown.isRecycled());

        // disposeTexture receives the id as an int while the manager and renderer use long; the
        // cast keeps the value for small ids.
        assertEquals(true, dart.success(CHANNEL, "disposeTexture", args("textureId", (int) id)));
        assertNull(dart.engine.getRenderer().get(id));
        DartMessenger.Reply reply = dart.call(CHANNEL, "updatePreviewPhoto", args("path", png.getPath()));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        assertEquals("TEXTURE_ERROR", reply.code());
    }
}
