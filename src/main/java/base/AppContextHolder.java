/*
 * The one holder of the application context. The Application class sets it in onCreate; every
 * getter returns that application context, or null while it is unset.
 */
package base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Locale;

import com.pf.common.utility.Logger;

public final class AppContextHolder {
    private static volatile Context context;
    private static volatile Locale locale;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppContextHolder() {
    }

    public static void set(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        locale = context.getResources().getConfiguration().getLocales().get(0);
    }

    public static Context getContext() {
        return context;
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static Context get() {
        return context;
    }

    public static Context applicationContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    /** From the application's flags; false while no context is set. */
    public static boolean isDebuggable() {
        Context c = context;
        return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A file that exists but that this process may not read goes through the content resolver. */
    public static boolean shouldUseContentResolver(String path) {
        File file = new File(path);
        return context != null && file.exists() && !file.canRead();
    }

    /** The locale the holder last saw; onLocaleChanged reads it again from the configuration. */
    public static Locale getLocale() {
        return locale;
    }

    public static void onLocaleChanged() {
        Context c = context;
        if (c != null) {
            locale = c.getResources().getConfiguration().getLocales().get(0);
            Logger.info("AppContextHolder", "[onLocaleChanged] " + locale);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
