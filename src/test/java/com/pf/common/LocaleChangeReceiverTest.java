/*
 * Checks that a locale-changed broadcast makes AppContextHolder report the new language, starting
 * from the English locale of the test configuration.
 */
package com.pf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import base.AppContextHolder;
import host.Dart;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {
    @Test
    public void aLocaleBroadcastMakesTheHolderReadTheNewLocale() {
        assertEquals("en", AppContextHolder.getLocale().getLanguage());
        RuntimeEnvironment.setQualifiers("fr-rFR");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Dart.await idles the main looper until French is reported or the timeout passes, because
        // the receiver runs only once the broadcast is delivered.
        assertTrue(Dart.await(() -> "fr".equals(AppContextHolder.getLocale().getLanguage()), Dart.TIMEOUT_MS));
    }
}
