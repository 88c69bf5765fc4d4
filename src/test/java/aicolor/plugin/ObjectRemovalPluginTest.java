/*
 * Tests the object-removal channel. applyObjectRemoval fills a masked area from its surroundings
 * and reports progress back to Dart, cancel stops a queued job, and a missing model gives null.
 * The mask helpers turn an image into visibility, black-and-white and alpha masks at the image's
 * size. Progress is read back from the calls the plugin makes to Dart on this channel. The cancel
 * case swaps RxJava's io scheduler for a TestScheduler, which the After method resets so that
 * later tests run on the real one.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class ObjectRemovalPluginTest {
    private static final String CHANNEL = "plugins.yce/objectRemovalService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /**
     * Collects the argument of each 'progress' call sent to Dart on this channel, in the order
     * sent.
     */
    private static List<Object> progress(Dart dart) {
        List<Object> values = new ArrayList<>();
        for (DartMessenger.Message m : dart.messenger.callsToDart) {
            if (m.channel.equals(CHANNEL) && m.method.equals("progress")) {
                values.add(m.arguments);
            }
        }
        return values;
    }

    @Test
    public void theMaskedObjectIsFilledFromItsSurroundingsWithProgressToDartAndCancelStopsIt() throws Exception {
        Dart dart = Dart.start();
        String model = folder.newFile("removal.model").getPath();
        // A 40 x 40 image, green (40, 160, 60), with a black square from 15 to 25.
        byte[] image = TestImages.png(40, 40, (x, y) -> TestImages.inside(x, y, 15, 15, 25, 25) ? Color.BLACK : Color.rgb(40, 160, 60));
        // The white mask square, from 14 to 26, is one pixel wider on each side than the black
        // object, so the object's edges are masked too.
        byte[] mask = TestImages.png(40, 40, (x, y) -> TestImages.inside(x, y, 14, 14, 26, 26) ? Color.WHITE : Color.BLACK);
        byte[] removed = dart.success(CHANNEL, "applyObjectRemoval", Arrays.asList(image, mask, model));
        int filled = TestImages.decode(removed).getPixel(20, 20);
        // The centre is filled with the surrounding green; the tolerance of 12 allows for the
        // fill.
        assertEquals(160, Color.green(filled), 12);
        assertEquals(40, Color.red(filled), 12);
        // These are the progress steps of a full run, ending with 100.
        assertEquals(Arrays.asList(10, 20, 30, 40, 90, 100), progress(dart));

        // Cancelled before the job runs: it stops at its first check, replies null, and sends no 100.
        dart.messenger.callsToDart.clear();
        // A TestScheduler runs nothing until triggerActions, so cancel lands before the job
        // starts.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // invoke returns the pending reply at once instead of waiting for it.
        DartMessenger.Reply reply = dart.messenger.invoke(CHANNEL, "applyObjectRemoval", Arrays.asList(image, mask, model));
        assertNull(dart.success(CHANNEL, "cancel", null));
        io.triggerActions();
        // The reply only comes after the job runs on the test scheduler, so this waits for it.
        Dart.await(reply::isDone, Dart.TIMEOUT_MS);
        assertEquals(DartMessenger.Reply.SUCCESS, reply.kind());
        assertNull(reply.value());
        // Only the first step, 10, is sent before the job stops.
        assertEquals(Arrays.asList(10), progress(dart));

        // No model file: null, and progress ends at 100.
        dart.messenger.callsToDart.clear();
        assertNull(dart.success(CHANNEL, "applyObjectRemoval", Arrays.asList(image, mask, model + ".missing")));
        assertEquals(Arrays.asList(10, 100), progress(dart));
    }

    @Test
    public void maskHelpersHandBackMasksOfTheImagesSize() {
        Dart dart = Dart.start();
        // Three bands: an orange, a black and a white at alpha 77.
        int[] colors = {Color.rgb(200, 100, 50), Color.BLACK, Color.argb(77, 255, 255, 255)};
        // Each 10-pixel band of columns takes one of the three colours.
        byte[] image = TestImages.png(30, 10, (x, y) -> colors[x / 10]);
        // Visible where a pixel is not black and its alpha is above 77.
        Bitmap visible = TestImages.decode(dart.success(CHANNEL, "getVisibleMask", Arrays.asList(image)));
        assertEquals(Color.WHITE, visible.getPixel(5, 5));
        // The black band and the faint white band both give 0, a fully transparent pixel.
        assertEquals(0, visible.getPixel(15, 5));
        assertEquals(0, visible.getPixel(25, 5));
        // The engine's masks come back as PNG from convertServerSodJpgToPng, as JPEG from the others.
        for (String method : new String[] {"convertServerSodJpgToPng", "getBWMask", "getGrayscaleAlphaMask"}) {
            byte[] mask = dart.success(CHANNEL, method, Arrays.asList(image));
            // 0x89 is the first byte of a PNG and 0xFF the first byte of a JPEG.
            assertEquals(method, method.endsWith("Png") ? (byte) 0x89 : (byte) 0xFF, mask[0]);
            assertEquals(method, 30, TestImages.decode(mask).getWidth());
        }
        // Bytes that are no image make getBWMask reply with an error.
        assertTrue(dart.call(CHANNEL, "getBWMask", Arrays.asList((Object) new byte[] {1, 2})).kind().equals(DartMessenger.Reply.ERROR));
        // A string in place of bytes gives null from getMaskRatio.
        assertNull(dart.success(CHANNEL, "getMaskRatio", Arrays.asList("not bytes")));
    }
}
