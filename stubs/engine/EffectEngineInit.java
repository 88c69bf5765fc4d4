/*
 * Stand-in (stubs/) for the face and effect engine's start-up hook, the one engine/GL init hook
 * that app/venus, app/reshape and aicolor/plugin call. The native engine would set itself up
 * here; the stand-ins need no set-up, so the hook loads the app's native libraries once
 * (nativelib.NativeLibraryLoader) and remembers that it ran. prepare runs before each GL pass;
 * Robolectric's GL has nothing to reset.
 */
package engine;

import com.pf.common.utility.Logger;

import nativelib.NativeLibraryLoader;

public final class EffectEngineInit {
    private static volatile boolean initialized;

    private EffectEngineInit() {
    }

    public static synchronized void initialize() {
        if (!initialized) {
            if (!NativeLibraryLoader.load()) {
                Logger.warn("EffectEngineInit", "Could not load native libraries.");
            }
            initialized = true;
        }
    }

    public static void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    public static void prepare() {
        ensureInitialized();
    }
}
