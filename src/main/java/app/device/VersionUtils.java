/*
 * Reports whether the device runs Android 11, API level 30, or later.
 */
package app.device;

import android.os.Build;

public final class VersionUtils {

    public static boolean isAtLeastR() {
        
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
