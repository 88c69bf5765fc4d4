/*
 * Proxy for native eyebrow data with four point accessors, each returning a non-owning UIFacePoint
 * view, or null when the native getter yields 0.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceBrow {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected UIFaceBrow(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	/**
	 * Deletes the native brow only when it is owned; the pointer is zeroed either way, so later
	 * getters pass 0.
	 */
	public synchronized void release() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				UIVenusJNI.delete_UIFaceBrow(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}

	}

	public UIFacePoint getBottom() {
		long pointPtr = UIVenusJNI.UIFaceBrow_bottom_get(this.swigCPtr, this);
		// Passing false for ownership means releasing the point never deletes memory that belongs
		// to this brow.
		return pointPtr == 0L ? null : new UIFacePoint(pointPtr, false);
	}

	public UIFacePoint getLeft() {
		long pointPtr = UIVenusJNI.UIFaceBrow_left_get(this.swigCPtr, this);
		return pointPtr == 0L ? null : new UIFacePoint(pointPtr, false);
	}

	public UIFacePoint getRight() {
		long pointPtr = UIVenusJNI.UIFaceBrow_right_get(this.swigCPtr, this);
		return pointPtr == 0L ? null : new UIFacePoint(pointPtr, false);
	}

	public UIFacePoint getTop() {
		long pointPtr = UIVenusJNI.UIFaceBrow_top_get(this.swigCPtr, this);
		return pointPtr == 0L ? null : new UIFacePoint(pointPtr, false);
	}

	protected static long getHandle(UIFaceBrow brow) {
		return brow == null ? 0L : brow.swigCPtr;
	}

	@Override
	protected void finalize() {
		this.release();
	}
}
