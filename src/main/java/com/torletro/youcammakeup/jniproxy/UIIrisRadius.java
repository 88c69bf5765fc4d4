/*
 * Holds only the address of a native iris-radius object and offers no accessors. It can be created
 * empty or as a native copy of another one, and its native object is deleted on release or
 * finalization when this wrapper owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIIrisRadius
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIIrisRadius(long pointer, boolean ownsMemory)
    {
        this.ownsMemory = ownsMemory;
        this.nativePtr = pointer;
    }

    public synchronized void release()
    {
        if (nativePtr != 0)
        {
            if (ownsMemory)
            {
                ownsMemory = false;
                UIVenusJNI.delete_UIIrisRadius(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIIrisRadius()
    {
        this(UIVenusJNI.new_UIIrisRadius__SWIG_0(), true);
    }

    public UIIrisRadius(UIIrisRadius otherPointer)
    {
        // A null source passes address zero to the native copy.
        this(UIVenusJNI.new_UIIrisRadius__SWIG_1(getCPointer(otherPointer), otherPointer), true);
    }

    protected static long getCPointer(UIIrisRadius pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
