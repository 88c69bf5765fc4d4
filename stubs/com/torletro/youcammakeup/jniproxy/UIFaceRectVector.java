/*
 * Stand-in (stubs/) for the face engine's proxy of a list of face rects, which the detector fills
 * (UIVenusJNI states the rules). get gives a view of an element that the list owns.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceRectVector {
    private transient long handle;

    public UIFaceRectVector() {
        this.handle = UIVenusJNI.new_UIFaceRectVector();
    }

    protected static long getCPointer(UIFaceRectVector vector) {
        return vector == null ? 0L : vector.handle;
    }

    public UIFaceRect get(int index) {
        return new UIFaceRect(UIVenusJNI.UIFaceRectVector_get(handle, this, index), false);
    }

    public synchronized void release() {
        if (handle != 0L) {
            UIVenusJNI.delete_UIFaceRectVector(handle);
            handle = 0L;
        }
    }

    @Override
    protected void finalize() {
        release();
    }
}
