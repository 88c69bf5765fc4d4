/*
 * Stand-in for the device's media scanner, which Robolectric's own shadow leaves out (it records
 * the paths and never answers). Rule: scanFile answers each path later on the main looper, as a
 * device does once it has scanned the file: an existing file gets the media-store URI
 * content://media/external/file/N, N numbering the distinct paths scanned in this process from 1;
 * a missing file gets null (a failed scan). Registered in src/test/resources/robolectric.properties.
 */
package shadows;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static final Map<String, Long> ids = new ConcurrentHashMap<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        Handler main = new Handler(Looper.getMainLooper());
        for (String path : paths) {
            Uri uri = new File(path).exists()
                    ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                            ids.computeIfAbsent(path, p -> (long) ids.size() + 1))
                    : null;
            if (callback != null) {
                main.post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }
}
