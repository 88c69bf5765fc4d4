/*
 * Loads the app's native libraries once: every lib*.so that the app ships in its
 * applicationInfo.nativeLibraryDir, in name order. load() answers whether all of them loaded; its
 * callers warn and go on when one did not. Before the app's context is set it loads nothing and
 * answers false.
 */
package nativelib;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import base.AppContextHolder;
import com.pf.common.utility.Logger;

public final class NativeLibraryLoader {
    private static Boolean loaded;

    private NativeLibraryLoader() {
    }

    public static synchronized boolean load() {
        Context context = AppContextHolder.getContext();
        if (loaded == null && context != null) {
            loaded = loadAll(context.getApplicationInfo().nativeLibraryDir);
        }
        return loaded != null && loaded;
    }

    private static boolean loadAll(String directory) {
        File[] libraries = directory == null ? null
                : new File(directory).listFiles((dir, name) -> name.startsWith("lib") && name.endsWith(".so"));
        if (libraries == null) {
            return true;
        }
        Arrays.sort(libraries);
        boolean all = true;
        for (File library : libraries) {
            try {
                System.load(library.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                Logger.warn("NativeLibraryLoader", "Could not load " + library, e);
                all = false;
            }
        }
        return all;
    }
}
