package com.torletro.youcammakeup.jniproxy;

/**
 * Base proxy of a native image buffer: holds the native pointer and whether this proxy owns it.
 * A subclass that deletes the native object itself clears swigCMemOwn before calling release.
 */
public class IImageBuffer {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected IImageBuffer(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	public synchronized void release() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				CommonJNI.delete_IImageBuffer(this.swigCPtr);
			}
			this.swigCPtr = 0L;
		}
	}
}
