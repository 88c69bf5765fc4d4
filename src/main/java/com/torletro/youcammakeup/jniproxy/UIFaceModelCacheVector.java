/*
 * Wraps a native vector of strings. add appends a Java string, get reads one back by index, and
 * release or finalization deletes the native vector when this wrapper owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceModelCacheVector
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIFaceModelCacheVector(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIFaceModelCacheVector(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIFaceModelCacheVector()
    {
        this(UIVenusJNI.new_UIFaceModelCacheVector__SWIG_0(), true);
    }

    protected static long getCPointer(UIFaceModelCacheVector pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    public void add(String value)
    {
        // Passing this next to the raw address keeps the wrapper reachable for the whole native
        // call, so the finalizer cannot free the vector while the call runs.
        UIVenusJNI.UIFaceModelCacheVector_add(nativePtr, this, value);
    }

    public String get(int index)
    {
        return UIVenusJNI.UIFaceModelCacheVector_get(nativePtr, this, index);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
