/*
 * Wraps a native shimmer object built from four ints, passed to native code in the order count,
 * index, type, subIndex. There are no accessors, so the wrapper only creates the object and
 * deletes it on release or finalization when it owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIShimmer
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIShimmer(long pointer, boolean ownsMemory)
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
                // ownsMemory is cleared before the native delete, so the object is deleted at most
                // once, however often release is called.
                UIVenusJNI.delete_UIShimmer(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIShimmer(int count, int index, int type, int subIndex)
    {
        this(UIVenusJNI.new_UIShimmer__SWIG_0(count, index, type, subIndex), true);
    }

    protected static long getCPointer(UIShimmer pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
