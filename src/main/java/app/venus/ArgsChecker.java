/*
 * Null checks that log a NullPointerException through Logger.wtf but still return the argument
 * unchanged, so callers keep running. NonNullVector sends every added cache-folder string through
 * that check.
 */
package app.venus;

import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;
import com.pf.common.utility.Logger;

// Argument checks that report a null argument instead of throwing.
public abstract class ArgsChecker {
    private static final String TAG = "ArgsChecker";

    public static Object check(Object obj) {
        return requireNonNull(obj);
    }

    public static Object requireNonNull(Object obj) {
        if (obj == null) {
            Logger.wtf(TAG, new NullPointerException());
        }
        return obj;
    }

    public static final class NonNullVector extends UIFaceModelCacheVector {
        @Override
        public void add(String strOimgCacheFolder) {
            // A null string is logged, then still passed on to the base add.
            super.add((String) check(strOimgCacheFolder));
        }
    }
}
