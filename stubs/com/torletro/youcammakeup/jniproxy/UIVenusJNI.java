/*
 * Stand-in (stubs/) for the native engine's UIVenusJNI functions, which can't be had here; only the
 * members that callers use. State is kept in Java by handle. The rules:
 * - UIIntVector: a growable list of ints. new (no size) is empty; new(size) holds size zeros; add
 *   appends; get and set read and write one entry (an index outside the list throws
 *   IndexOutOfBoundsException); size is the count; delete forgets the handle.
 * A handle that names nothing reads as an empty list.
 */
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class UIVenusJNI {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, List<Integer>> intVectors = new ConcurrentHashMap<>();

    private UIVenusJNI() {
    }

    private static <T> long add(Map<Long, T> map, T value) {
        long handle = nextHandle.getAndIncrement();
        map.put(handle, value);
        return handle;
    }

    private static List<Integer> intVector(long handle) {
        List<Integer> vector = intVectors.get(handle);
        return vector == null ? new ArrayList<>() : vector;
    }

    public static long new_UIIntVector__SWIG_0() {
        return add(intVectors, Collections.synchronizedList(new ArrayList<>()));
    }

    public static long new_UIIntVector__SWIG_1(long size) {
        return add(intVectors, Collections.synchronizedList(new ArrayList<>(Collections.nCopies((int) size, 0))));
    }

    public static void delete_UIIntVector(long handle) {
        intVectors.remove(handle);
    }

    public static void UIIntVector_add(long handle, UIIntVector self, int value) {
        intVector(handle).add(value);
    }

    public static int UIIntVector_get(long handle, UIIntVector self, int index) {
        return intVector(handle).get(index);
    }

    public static void UIIntVector_set(long handle, UIIntVector self, int index, int value) {
        intVector(handle).set(index, value);
    }

    public static long UIIntVector_size(long handle, UIIntVector self) {
        return intVector(handle).size();
    }
}
