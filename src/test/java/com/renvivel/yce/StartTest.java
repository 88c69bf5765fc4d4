package com.renvivel.yce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        assertTrue(dart.messenger.hasHandler("plugins.yce/misc_utils"));
        assertEquals("notImplemented", dart.call("plugins.yce/misc_utils", "noSuchMethod", null).kind());
    }
}
