/*
 * Wraps UIFaceModelCacheVector so that each added string first goes through a null check, which
 * logs a NullPointerException rather than throwing and then adds the value anyway.
 */
package com.torletro.youcammakeup.core;

import androidx.annotation.NonNull;

import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;

import com.pf.common.utility.Logger;

public final class ArgsChecker {
    public static final class CheckedFaceModelCacheVector extends UIFaceModelCacheVector {
        @Override
        public void add(@NonNull String s) {
            super.add(ArgsChecker.checkNotNull(s));
        }
    }

    // Logs a null argument instead of throwing, and passes the value through.
    private static <T> T checkNotNull(T t) {
        if (t == null) {
            Logger.error("ArgsChecker", new NullPointerException());
        }
        return t;
    }
}
