/*
 * Wraps a native eye outline made of four points, bottom, left, right and top, each assigned from
 * a UIFacePoint by passing its address. There are no getters, so this class only writes the points
 * into native memory. The native outline is deleted on release or finalization when this wrapper
 * owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIModelEyeRect
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIModelEyeRect(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIModelEyeRect(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIModelEyeRect()
    {
        this(UIVenusJNI.new_UIModelEyeRect__SWIG_0(), true);
    }

    protected static long getCPointer(UIModelEyeRect pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    public void setBottom(UIFacePoint point)
    {
        // Passing the point object along with its address keeps it from being finalized during the
        // call. A null point is sent as address zero.
        UIVenusJNI.UIModelEyeRect_bottom_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    public void setLeft(UIFacePoint point)
    {
        UIVenusJNI.UIModelEyeRect_left_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    public void setRight(UIFacePoint point)
    {
        UIVenusJNI.UIModelEyeRect_right_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    public void setTop(UIFacePoint point)
    {
        UIVenusJNI.UIModelEyeRect_top_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
