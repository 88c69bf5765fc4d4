/*
 * Stand-in (stubs/) for the face engine's proxy of a face's alignment points (UIVenusJNI states
 * where the detector puts them). The copy constructor copies the points; scale multiplies them.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceAlignmentData {
    private transient long handle;

    public UIFaceAlignmentData() {
        this.handle = UIVenusJNI.new_UIFaceAlignmentData__SWIG_0();
    }

    public UIFaceAlignmentData(UIFaceAlignmentData other) {
        this.handle = UIVenusJNI.new_UIFaceAlignmentData__SWIG_1(getHandle(other), other);
    }

    protected static long getHandle(UIFaceAlignmentData data) {
        return data == null ? 0L : data.handle;
    }

    public void scale(float factor) {
        UIVenusJNI.UIFaceAlignmentData_scale(handle, this, factor);
    }

    public UIFaceBrow getLeftEyebrow() {
        return new UIFaceBrow(UIVenusJNI.UIFaceAlignmentData_brow(handle, this, 0), true);
    }

    public UIFaceBrow getRightEyebrow() {
        return new UIFaceBrow(UIVenusJNI.UIFaceAlignmentData_brow(handle, this, 1), true);
    }

    public synchronized void release() {
        if (handle != 0L) {
            UIVenusJNI.delete_UIFaceAlignmentData(handle);
            handle = 0L;
        }
    }

    @Override
    protected void finalize() {
        release();
    }
}
