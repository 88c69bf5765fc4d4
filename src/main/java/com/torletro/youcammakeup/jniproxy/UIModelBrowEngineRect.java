/*
 * Wraps a native brow shape made of three points, head, tail and top, each assigned from a
 * UIFacePoint by address. Only setters exist here, so the points are written to native memory and
 * never read back through this class.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIModelBrowEngineRect
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIModelBrowEngineRect(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIModelBrowEngineRect(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIModelBrowEngineRect()
    {
        this(UIVenusJNI.new_UIModelBrowEngineRect__SWIG_0(), true);
    }

    protected static long getCPointer(UIModelBrowEngineRect pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    public void setHead(UIFacePoint point)
    {
        // Both the point's address and the point itself are passed, which keeps the point
        // reachable until the native call ends. A null point becomes address zero.
        UIVenusJNI.UIModelBrowEngineRect_head_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    public void setTail(UIFacePoint point)
    {
        UIVenusJNI.UIModelBrowEngineRect_tail_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    public void setTop(UIFacePoint point)
    {
        UIVenusJNI.UIModelBrowEngineRect_top_set(nativePtr, this, UIFacePoint.getCPointer(point), point);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
