package com.torletro.youcammakeup.jniproxy;

/**
 * Proxy of a native image region of interest. A null region maps to handle 0, the whole image.
 */
public class UIImageROI {
	private transient long swigCPtr;

	protected UIImageROI(long cPtr) {
		this.swigCPtr = cPtr;
	}

	protected static long getHandle(UIImageROI roi) {
		return roi == null ? 0L : roi.swigCPtr;
	}
}
