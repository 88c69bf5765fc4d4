package app.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**Encodes a bitmap to a base-64 string without line wrapping.
     *
     * @param sourceBitmap the bitmap that is used for encoding to base-64 string
     * @param compressFormat PNG	JPEG	WEBP
     * @param quality Hint to the compressor, 0-100. 0 meaning compress for
     *                     small size, 100 meaning compress for max quality. Some
     *                     formats, like PNG which is lossless, will ignore the
     *                     quality setting
     * @return return the 64 encoded string
     */
    public static String encodeToBase64(Bitmap sourceBitmap, Bitmap.CompressFormat compressFormat, int quality) {

        // The compressed image is held in memory twice: once in the stream and once in the copied
        // byte array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sourceBitmap.compress(compressFormat, quality, bos);

        byte[] bb = bos.toByteArray();
        // NO_WRAP leaves out line breaks, so the whole image becomes one line of text.
        return Base64.encodeToString(bb, Base64.NO_WRAP);
    }
}
