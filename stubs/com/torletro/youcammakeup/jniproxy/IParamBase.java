/*
 * Stand-in (stubs/) for the native retouch engine's parameter base proxy: the handle and ownership
 * flag that its subclasses share. The stand-in parameters keep their values in Java.
 */
package com.torletro.youcammakeup.jniproxy;

public class IParamBase {
    private transient long nativePointer;
    protected transient boolean ownsNativeMemory;

    protected IParamBase(long pointer, boolean ownsMemory) {
        this.nativePointer = pointer;
        this.ownsNativeMemory = ownsMemory;
    }

    /** The handle, for the stand-in engine to read a parameter kept by it. */
    long handle() {
        return nativePointer;
    }

    public synchronized void release() {
        ownsNativeMemory = false;
        nativePointer = 0L;
    }
}
