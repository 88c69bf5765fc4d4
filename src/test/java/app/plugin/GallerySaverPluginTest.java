/*
 * Tests the gallery saver channel against Robolectric's content resolver. saveVideo with a file
 * path and an album name should insert one video row named after the file, under Movies plus the
 * album. It should also copy the file's bytes into the stream registered for that row. saveImage
 * with a null or missing path replies false and inserts nothing.
 */
package app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class GallerySaverPluginTest {
    private static final String CHANNEL = "plugins.yce/gallery_saver";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveVideoCopiesTheFileIntoTheAlbumUnderMovies() throws Exception {
        Dart dart = Dart.start();
        // The media store here is Robolectric's resolver: it numbers inserts from 1 and hands out
        // the stream registered for the new item.
        ShadowContentResolver store = shadowOf(dart.activity.getApplicationContext().getContentResolver());
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        // Registered before the save so the copy has somewhere to go; whatever the plugin writes
        // is read back from item.
        store.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), item);
        File video = folder.newFile("clip.mp4");
        // These bytes are compared one for one with what lands in item.
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(video.toPath(), bytes);

        assertEquals(true, dart.success(CHANNEL, "saveVideo", Dart.args("path", video.getPath(), "albumName", "Photos")));
        ContentValues values = store.getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The relative path is Movies followed by the album name.
        assertEquals("Movies/Photos", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(bytes, item.toByteArray());

        assertEquals(false, dart.success(CHANNEL, "saveImage", Dart.args("path", null, "albumName", "Photos")));
        assertEquals(false, dart.success(CHANNEL, "saveImage", Dart.args("path", new File(folder.getRoot(), "none.jpg").getPath(), "albumName", "Photos")));
        // Still one insert: the two failed image saves add no row.
        assertEquals(1, store.getInsertStatements().size());
    }
}
