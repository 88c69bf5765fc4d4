/*
 * Tests the misc utils channel: device queries, whether a media item's video can be decoded, and
 * writing logs into files. Video items are addressed by id, relative path and display name. The
 * test host registers a video track for a content uri and lists the decoders present.
 * prepareNativeLog writes logcat.log and app.log under PFLog/Android in the cache folder, and the
 * checked lines show each channel call logged with the plugin and method names.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsPluginTest {
    private static final String CHANNEL = "plugins.yce/misc_utils";

    /**
     * Builds the map isVideoSupported reads; in these tests the id matches the last segment of the
     * media store uri registered below.
     */
    private static Map<String, Object> item(String id, String relativePath, String displayName) {
        return Dart.args("id", id, "relativePath", relativePath, "displayName", displayName);
    }

    @Test
    public void answersDeviceQueries() {
        Dart dart = Dart.start();
        // Both version values come back as strings, not numbers.
        assertEquals("118291432", dart.success(CHANNEL, "getBuildRevision", null));
        // Free space arrives as a long; only a positive value is checked, since the amount depends
        // on the machine.
        long free = dart.<Long>success(CHANNEL, "getInternalFreeDiskSpaceInBytes", null);
        assertTrue(free > 0);
        assertEquals("34", dart.success(CHANNEL, "getTargetSdkVersion", null));
    }

    @Test
    public void isVideoSupportedChecksTheItemsVideoTrackAgainstTheDecoders() {
        Dart dart = Dart.start();
        Uri avc = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        Uri hevc = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "8");
        Dart.addVideoTrack(avc, "video/avc", 320, 240);
        Dart.addVideoTrack(hevc, "video/hevc", 320, 240);
        Dart.addDecoder("video/avc");
        // Item 7 carries an avc track and an avc decoder is added, so it is supported; item 8 is
        // hevc, with no matching decoder.
        assertTrue(dart.<Boolean>success(CHANNEL, "isVideoSupported", item("7", "DCIM", "a.mp4")));
        assertFalse(dart.<Boolean>success(CHANNEL, "isVideoSupported", item("8", "DCIM", "b.mp4")));
    }

    @Test
    public void isVideoSupportedOnAMissingItemRepliesWithTheErrorsClass() {
        Dart dart = Dart.start();
        // A null id matches no registered item, and the error code is the bare class name of the
        // exception.
        DartMessenger.Reply reply = dart.call(CHANNEL, "isVideoSupported", item(null, "DCIM/Camera", "none.mp4"));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        assertEquals("java.io.FileNotFoundException", reply.code());
    }

    @Test
    public void prepareNativeLogWritesTheAppsLogLines() throws Exception {
        Dart dart = Dart.start();
        // Makes a call first so that logcat.log has a line to find.
        dart.success(CHANNEL, "getBuildRevision", null);
        // The reply is null, and the log files are read right after it arrives.
        assertEquals(null, dart.success(CHANNEL, "prepareNativeLog", null));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "PFLog/Android");
        String logcat = new String(Files.readAllBytes(new File(dir, "logcat.log").toPath()));
        assertTrue(logcat, logcat.contains("[MiscUtilsPlugin][onMethodCall] getBuildRevision"));
        String appLog = new String(Files.readAllBytes(new File(dir, "app.log").toPath()));
        assertTrue(appLog, appLog.contains("[MiscUtilsPlugin][onMethodCall] prepareNativeLog"));
    }
}
