/*
 * Wraps a native two-float point whose x and y are read and written directly through native calls,
 * with no Java-side copy. The brow and eye wrappers take points by address through getCPointer
 * when assigning their corner fields.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFacePoint
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIFacePoint(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIFacePoint(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIFacePoint()
    {
        this(UIVenusJNI.new_UIFacePoint__SWIG_0(), true);
    }

    protected static long getCPointer(UIFacePoint pointer)
    {
        // A null point maps to address zero, the same value a released wrapper holds.
        return pointer == null ? 0 : pointer.nativePtr;
    }

    public float getX()
    {
        return UIVenusJNI.UIFacePoint_x_get(nativePtr, this);
    }

    public float getY()
    {
        return UIVenusJNI.UIFacePoint_y_get(nativePtr, this);
    }

    public void setX(float value)
    {
        UIVenusJNI.UIFacePoint_x_set(nativePtr, this, value);
    }

    public void setY(float value)
    {
        UIVenusJNI.UIFacePoint_y_set(nativePtr, this, value);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
