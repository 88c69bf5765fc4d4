/*
 * Wraps a native int vector that starts either empty or with a requested size; set, add, get and
 * size pass directly to native code. The wrapper deletes the native vector at most once, on
 * release or finalization, when it owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIIntVector
{
    protected transient boolean ownsMemory;
    private transient long nativePtr;

    protected UIIntVector(long pointer, boolean ownsMemory)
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
                UIVenusJNI.delete_UIIntVector(nativePtr);
            }

            nativePtr = 0;
        }
    }

    public UIIntVector()
    {
        this(UIVenusJNI.new_UIIntVector__SWIG_0(), true);
    }

    public UIIntVector(long size)
    {
        // size() reports a long while get and set take int indexes, so positions above
        // Integer.MAX_VALUE cannot be reached from Java.
        this(UIVenusJNI.new_UIIntVector__SWIG_1(size), true);
    }

    public void set(int index, int value)
    {
        UIVenusJNI.UIIntVector_set(nativePtr, this, index, value);
    }

    public void add(int value)
    {
        UIVenusJNI.UIIntVector_add(nativePtr, this, value);
    }

    public int get(int index)
    {
        return UIVenusJNI.UIIntVector_get(nativePtr, this, index);
    }

    public long size()
    {
        return UIVenusJNI.UIIntVector_size(nativePtr, this);
    }

    @Override
    protected void finalize()
    {
        release();
    }
}
