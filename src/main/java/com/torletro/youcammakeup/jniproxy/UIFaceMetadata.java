/*
 * Wraps a native face-metadata object by its address. The object comes from a fresh native
 * allocation, from a native copy of another wrapper, or from a caller that passes in both the
 * address and whether this wrapper owns it. The native object is deleted only when the wrapper
 * owns it, on an explicit release or at finalization.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceMetadata
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIFaceMetadata(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIFaceMetadata(nativePtr);
            }

            // The address is cleared whether or not it was owned, so any later release, including
            // the finalizer's, finds zero and does nothing.
            nativePtr = 0;
        }
    }

    public UIFaceMetadata()
    {
        this(UIVenusJNI.new_UIFaceMetadata__SWIG_0(), true);
    }

    public UIFaceMetadata(UIFaceMetadata otherPointer)
    {
        this(UIVenusJNI.new_UIFaceMetadata__SWIG_1(getCPointer(otherPointer), otherPointer), true);
    }

    protected static long getCPointer(UIFaceMetadata pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
