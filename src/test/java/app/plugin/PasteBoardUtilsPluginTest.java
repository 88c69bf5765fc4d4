/*
 * Checks the pasteboard channel's putContentUriImageTo call. It copies the bytes behind a content
 * URI to an output path and answers with that path in absolute form, creating missing folders on
 * the way. A null output path answers null, and so does a URI whose file does not exist.
 */
package app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class PasteBoardUtilsPluginTest {
    private static final String CHANNEL = "plugins.yce/pasteboard_utils";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The URI string is sent URL-encoded in UTF-8, and the test file's name contains a space, so
     * the copy only finds the file if the handler decodes the string back.
     */
    private static Map<String, Object> args(File content, String outputPath) throws Exception {
        return Dart.args("contentUri", URLEncoder.encode(Uri.fromFile(content).toString(), "UTF-8"), "outputPath", outputPath);
    }

    @Test
    public void putContentUriImageToCopiesTheContentIntoANewFolder() throws Exception {
        Dart dart = Dart.start();
        File content = folder.newFile("pasted image.png");
        byte[] bytes = {10, 20, 30, 40};
        Files.write(content.toPath(), bytes);
        // The folder "new" does not exist yet, so the copy has to create the parent directory
        // before writing.
        File out = new File(folder.getRoot(), "new/out.png");
        assertEquals(out.getAbsolutePath(), dart.success(CHANNEL, "putContentUriImageTo", args(content, out.getPath())));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));

        // With no output path the call still succeeds, but its value is null instead of a path.
        assertNull(dart.success(CHANNEL, "putContentUriImageTo", args(content, null)));
        File missing = new File(folder.getRoot(), "missing.png");
        // The missing file is never created, and the output path is a fresh one ("out.png2"), so
        // the null comes from the unreadable source.
        assertNull(dart.success(CHANNEL, "putContentUriImageTo", args(missing, out.getPath() + "2")));
    }
}
