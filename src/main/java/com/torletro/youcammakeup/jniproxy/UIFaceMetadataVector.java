/*
 * Holds the address of a native vector of face-metadata entries and hands out element wrappers by
 * index. When it owns the vector, the native storage is deleted once, on release or at
 * finalization.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceMetadataVector
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIFaceMetadataVector(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIFaceMetadataVector(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIFaceMetadataVector()
    {
        this(UIVenusJNI.new_UIFaceMetadataVector__SWIG_0(), true);
    }

    protected static long getCPointer(UIFaceMetadataVector pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    public UIFaceMetadata get(int index)
    {
        // Element wrappers are built without ownership. Releasing or finalizing them only clears
        // their address and never deletes the native element.
        return new UIFaceMetadata(UIVenusJNI.UIFaceMetadataVector_get(nativePtr, this, index), false);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
