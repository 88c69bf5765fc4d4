/*
 * Starts the app through Dart.start, which builds and sets up MainActivity under Robolectric. The
 * first test checks that the global context, top activity, file logger, plugin channels and
 * platform view types are all in place. The second test crashes a thread while the logger still
 * has many lines queued, then checks that the crash message reaches the app's log file.
 */
package com.renvivel.yce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.ActivityTracker;
import app.plugin.MiscUtilsPlugin;
import base.AppContextHolder;
import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsTheAppUpAndAttachesThePlugins() {
        Dart dart = Dart.start();
        assertSame(Globals.instance, AppContextHolder.getContext());
        assertSame(dart.activity, ActivityTracker.getTopActivity());
        assertNotNull(Globals.getFileLogger());
        assertTrue(dart.engine.getPlugins().has(MiscUtilsPlugin.class));
        // Each name must have a handler on the engine's messenger; the name is also the assertion
        // message, so a failure names the missing channel.
        for (String channel : new String[] {"plugins.yce/misc_utils", "plugins.yce/screenshot_utils",
                "plugins.yce/image_convert_utils", "plugins.yce/pasteboard_utils", "plugins.yce/exif_utils",
                "plugins.yce/gallery_saver", "plugins.yce/share_utils", "plugins.yce/keyChainService",
                "photoEditCopilot", "plugins.yce/adjustService", "plugins.yce/lightingAutoTuneService",
                "plugins.yce/ai_style_service_utils", "plugins.yce/backgroundRemovalService",
                "plugins.yce/objectRemovalService", "plugins.yce/petDetectionService",
                "plugins.yce/enhanceServicePlugin", "plugins.yce/repairService", "plugins.yce/venusService",
                "plugins.yce/venusView", "plugins.yce/aiColorService", "plugins.yce/colorMatchService",
                "pf_flutter_video_player"}) {
            assertTrue(channel, dart.messenger.hasHandler(channel));
        }
        for (String viewType : new String[] {"paint_mask_view", "venus_view", "makeup_effect_view"}) {
            assertTrue(viewType, dart.engine.getPlatformViewRegistry().isRegistered(viewType));
        }
        // Dart.call waits up to Dart.TIMEOUT_MS for the reply; a method the channel does not
        // handle must come back with the kind notImplemented.
        assertEquals("notImplemented", dart.call("plugins.yce/misc_utils", "noSuchMethod", null).kind());
    }

    @Test
    public void aCrashIsRecordedInTheAppsLog() throws Exception {
        Dart.start();
        Thread crashing = new Thread(() -> {
            // The file printer writes in the background: it still has these lines to write.
            for (int i = 0; i < 10000; i++) {
                Globals.getFileLogger().println(Log.INFO, "StartTest", "line " + i);
            }
            // Left uncaught, the exception goes to the thread's uncaught-exception handling; the
            // test passes only if that path writes this message into app.log.
            throw new IllegalStateException("crashed on purpose");
        });
        crashing.start();
        // join returns only after the thread has ended, including its uncaught-exception handling,
        // so the log is read after the crash was handled.
        crashing.join();
        // The log lives under the app's cache folder; the assertion message prints the whole log
        // on failure.
        File log = new File(Globals.instance.getCacheDir(), "PFLog/Android/app.log");
        String appLog = new String(Files.readAllBytes(log.toPath()));
        assertTrue(appLog, appLog.contains("crashed on purpose"));
    }
}
