/*
 * Stand-in (stubs/) for the native retouch engine's UIImageRetouchJNI functions, which can't be had
 * here; only those that callers use (WBSettingParam's). A white-balance parameter is a handle to
 * its temperature and tint, kept in Java; a handle that names none reads as 0.
 */
package com.torletro.youcammakeup.jniproxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class UIImageRetouchJNI {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, float[]> whiteBalances = new ConcurrentHashMap<>();

    private UIImageRetouchJNI() {
    }

    /** Temperature and tint of a white-balance handle. */
    static float[] whiteBalance(long handle) {
        return whiteBalances.getOrDefault(handle, new float[2]);
    }

    public static long new_WBSettingParam__SWIG_0() {
        long handle = nextHandle.getAndIncrement();
        whiteBalances.put(handle, new float[2]);
        return handle;
    }

    public static long WBSettingParam_SWIGUpcast(long handle) {
        return handle;
    }

    public static void delete_WBSettingParam(long handle) {
        whiteBalances.remove(handle);
    }

    public static void WBSettingParam_fTemperature_set(long handle, WBSettingParam self, float temperature) {
        whiteBalance(handle)[0] = temperature;
    }

    public static void WBSettingParam_nTint_set(long handle, WBSettingParam self, int tint) {
        whiteBalance(handle)[1] = tint;
    }
}
