/*
 * Wraps a native rectangle with four int edges, each read and written through its own native
 * getter and setter, so the values live only in native memory. It can be created empty or as a
 * native copy of another rectangle. Its native object is deleted on release only if this wrapper
 * owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceRect
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIFaceRect(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIFaceRect(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIFaceRect()
    {
        this(UIVenusJNI.new_UIFaceRect__SWIG_0(), true);
    }

    public UIFaceRect(UIFaceRect otherPointer)
    {
        // getCPointer reads the source's address before the delegated constructor runs, and a null
        // source yields address zero. The new copy is always owned by this wrapper.
        this(UIVenusJNI.new_UIFaceRect__SWIG_1(getCPointer(otherPointer), otherPointer), true);
    }

    protected static long getCPointer(UIFaceRect pointer)
    {
        return pointer == null ? 0 : pointer.nativePtr;
    }

    public int getBottom()
    {
        return UIVenusJNI.UIFaceRect_getBottom(nativePtr, this);
    }

    public int getLeft()
    {
        return UIVenusJNI.UIFaceRect_getLeft(nativePtr, this);
    }

    public int getRight()
    {
        return UIVenusJNI.UIFaceRect_getRight(nativePtr, this);
    }

    public int getTop()
    {
        return UIVenusJNI.UIFaceRect_getTop(nativePtr, this);
    }

    public void setBottom(int value)
    {
        // Each setter changes the native object immediately. The Java side checks no relation
        // between edges, such as left not exceeding right.
        UIVenusJNI.UIFaceRect_setBottom(nativePtr, this, value);
    }

    public void setLeft(int value)
    {
        UIVenusJNI.UIFaceRect_setLeft(nativePtr, this, value);
    }

    public void setRight(int value)
    {
        UIVenusJNI.UIFaceRect_setRight(nativePtr, this, value);
    }

    public void setTop(int value)
    {
        UIVenusJNI.UIFaceRect_setTop(nativePtr, this, value);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
