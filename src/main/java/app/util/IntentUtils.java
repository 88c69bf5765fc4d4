/*
 * Checks whether an intent resolves to at least one activity, giving false for a null intent or
 * context.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    public static boolean isIntentResolvable(Intent i, Context context) {

        return i != null && context != null
               && context.getPackageManager().queryIntentActivities(i, 0).size() > 0;
    }
}
