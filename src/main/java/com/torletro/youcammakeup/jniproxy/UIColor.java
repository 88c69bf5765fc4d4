/*
 * Native RGB color proxy: the public constructor creates and owns a native UIColor, each setter
 * writes one channel level through UIVenusJNI, and release deletes the native object once when it
 * is owned.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIColor {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected UIColor(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	public synchronized void release() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				UIVenusJNI.delete_UIColor(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}

	}

	public UIColor() {
		this(UIVenusJNI.new_UIColor__SWIG_0(), true);
	}

	/**
	 * Null maps to 0 for native calls that take a color.
	 */
	protected static long getHandle(UIColor color) {
		return color == null ? 0L : color.swigCPtr;
	}

	public void setBLevel(int level) {
		UIVenusJNI.UIColor_setBLevel(this.swigCPtr, this, level);
	}

	public void setGLevel(int level) {
		UIVenusJNI.UIColor_setGLevel(this.swigCPtr, this, level);
	}

	public void setRLevel(int level) {
		UIVenusJNI.UIColor_setRLevel(this.swigCPtr, this, level);
	}

	@Override
	protected void finalize() {
		this.release();
	}
}
