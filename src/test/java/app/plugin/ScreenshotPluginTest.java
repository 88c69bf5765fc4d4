/*
 * Checks that the screenshot channel's enablePrevent and disablePrevent each answer true and set
 * or clear FLAG_SECURE on the activity's window.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPluginTest {
    private static final String CHANNEL = "plugins.yce/screenshot_utils";

    @Test
    public void enableAndDisablePreventSetAndClearFlagSecureOnTheTopActivity() {
        Dart dart = Dart.start();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(true, dart.success(CHANNEL, "enablePrevent", null));
        // Masking with FLAG_SECURE isolates that one bit, so other window flags cannot affect
        // either check.
        assertEquals(secure, dart.activity.getWindow().getAttributes().flags & secure);
        assertEquals(true, dart.success(CHANNEL, "disablePrevent", null));
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & secure);
    }
}
