/*
 * Checks how ImageCodec loads JPEG bytes. loadImage turns the decoded image upright by its EXIF
 * orientation. loadImageToLimit also keeps the upright original size while scaling the long side
 * down to a limit. Each test builds a JPEG that is red on the left and blue on the right, writes
 * the orientation tag into it and passes the file's bytes.
 */
package aicolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Rotating draws through a Canvas, which draws only in the native graphics mode.
@RunWith(RobolectricTestRunner.class)
public class ImageCodecTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A JPEG of width x height, its left half red and its right half blue, with an EXIF orientation. */
    private byte[] jpeg(int width, int height, int orientation) throws Exception {
        // The column is i % width, and columns left of width / 2 are red.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % width < width / 2 ? Color.RED : Color.BLUE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation is set on the saved file, and saveAttributes rewrites it so that the
        // bytes read next carry the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private static boolean isRed(int color) {
        // The thresholds leave room for JPEG's colour drift.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    @Test
    public void loadImageTurnsTheImageUprightByItsExifOrientation() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Normal orientation leaves the 40 x 20 image as it is, red on the left.
        Bitmap plain = ImageCodec.INSTANCE.loadImage(jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL), options);
        assertEquals(40, plain.getWidth());
        assertTrue(isRed(plain.getPixel(5, 10)));
        // Turned 90 degrees clockwise, the left (red) half is on top.
        Bitmap turned = ImageCodec.INSTANCE.loadImage(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90), options);
        // Width and height swap: 40 x 20 becomes 20 x 40.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertTrue(isRed(turned.getPixel(10, 5)));
        assertTrue(!isRed(turned.getPixel(10, 35)));
    }

    @Test
    public void loadImageToLimitKeepsTheUprightOriginalSizeAndLimitsTheLongSide() throws Exception {
        // With a limit of 100, 300 x 200 gets a long side of 100 and a short side of 200 × 100 /
        // 300 ≈ 66.7, which is rounded to 67.
        LimitedImage image = ImageCodec.INSTANCE.loadImageToLimit(jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL), 100);
        assertEquals(300, image.getOriginalWidth());
        assertEquals(200, image.getOriginalHeight());
        assertEquals(100, image.getBitmap().getWidth());
        assertEquals(67, image.getBitmap().getHeight());
        // A 270-degree turn makes the reported original size 200 x 300.
        LimitedImage turned = ImageCodec.INSTANCE.loadImageToLimit(jpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_270), 100);
        assertEquals(200, turned.getOriginalWidth());
        assertEquals(300, turned.getOriginalHeight());
        // A limit of 0 limits nothing.
        LimitedImage whole = ImageCodec.INSTANCE.loadImageToLimit(jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL), 0);
        assertEquals(300, whole.getBitmap().getWidth());
        assertEquals(200, whole.getBitmap().getHeight());
    }
}
