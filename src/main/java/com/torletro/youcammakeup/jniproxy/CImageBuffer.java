/*
 * Java proxy around a native image buffer, addressed by a raw pointer in swigCPtr and shared with
 * IImageBuffer through an upcast pointer. Instance methods pass this pointer and the proxy itself
 * to CommonJNI, while the static helpers turn buffers that may be null into handles. release frees
 * the native object only when this proxy owns it, zeroes the pointer, then lets the superclass
 * release its part. finalize calls release, and the pointer check makes a second release skip the
 * delete here.
 */
package com.torletro.youcammakeup.jniproxy;

import imaging.AccessMode;
import imaging.PixelFormat;

public class CImageBuffer extends IImageBuffer {
	private transient long swigCPtr;

	/**
	 * The raw cPtr is kept for this class's calls while the upcast value goes to the superclass;
	 * cMemoryOwn is handed to the superclass, whose swigCMemOwn flag release reads.
	 */
	protected CImageBuffer(long cPtr, boolean cMemoryOwn) {
		super(CommonJNI.CImageBuffer_SWIGUpcast(cPtr), cMemoryOwn);
		this.swigCPtr = cPtr;
	}

	@Override
	public synchronized void release() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				// Ownership is cleared before the delete so a later release cannot free the same
				// object again.
				this.swigCMemOwn = false;
				CommonJNI.delete_CImageBuffer(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}

		super.release();
	}

	/**
	 * Both public constructors create a new native buffer that this proxy owns.
	 */
	public CImageBuffer(PixelFormat bufferConfig) {
		this(CommonJNI.new_CImageBuffer__SWIG_0(bufferConfig.getValue()), true);
	}

	public CImageBuffer() {
		this(CommonJNI.new_CImageBuffer__SWIG_1(), true);
	}

	public static boolean convertColorDepth(CImageBuffer source, CImageBuffer target) {
		return CommonJNI.CImageBuffer_ConvertColorDepth(getHandle(source), source, getHandle(target), target);
	}

	public static boolean copyTo(CImageBuffer source, CImageBuffer target, UIImageROI roi) {
		return CommonJNI.CImageBuffer_CopyImageBufferToImageBuffer__SWIG_0(getHandle(source), source, getHandle(target), target, UIImageROI.getHandle(roi), roi);
	}

	public static boolean swapColorChannels(CImageBuffer buffer) {
		return CommonJNI.CImageBuffer_SwapColorChannel__SWIG_0(getHandle(buffer), buffer);
	}

	public static boolean swapColorChannels(CImageBuffer source, CImageBuffer target) {
		return CommonJNI.CImageBuffer_SwapColorChannel__SWIG_1(getHandle(source), source, getHandle(target), target);
	}

	/**
	 * A null buffer maps to 0; otherwise the raw pointer is returned, which is 0 after release.
	 */
	protected static long getHandle(CImageBuffer buffer) {
		return buffer == null ? 0L : buffer.swigCPtr;
	}

	public boolean attachAndroidBitmap(Object bitmap) {
		return CommonJNI.CImageBuffer_AttachAndroidBitmap(this.swigCPtr, this, bitmap);
	}

	public boolean convertAlphaMask(float threshold, boolean invert, boolean flip, boolean normalize) {
		return CommonJNI.CImageBuffer_ConvertAlphaMask(this.swigCPtr, this, threshold, invert, flip, normalize);
	}

	public boolean createBuffer(long width, long height, long bytesPerPixel) {
		return CommonJNI.CImageBuffer_CreateBuffer(this.swigCPtr, this, width, height, bytesPerPixel);
	}

	@Override
	protected void finalize() {
		this.release();
	}

	/**
	 * Calls the native Destroy but leaves swigCPtr and the ownership flag unchanged, so release
	 * still deletes the native object later.
	 */
	public void destroy() {
		CommonJNI.CImageBuffer_Destroy(this.swigCPtr, this);
	}

	public boolean detachAndroidBitmap() {
		return CommonJNI.CImageBuffer_DetachAndroidBitmap(this.swigCPtr, this);
	}

	public boolean dumpToFile(String path) {
		return CommonJNI.CImageBuffer_DumpToFile(this.swigCPtr, this, path);
	}

	public long getBytesPerPixel() {
		return CommonJNI.CImageBuffer_GetBytesPerPixel(this.swigCPtr, this);
	}

	public long getHeight() {
		return CommonJNI.CImageBuffer_GetHeight(this.swigCPtr, this);
	}

	public long getLength() {
		return CommonJNI.CImageBuffer_GetLength(this.swigCPtr, this);
	}

	public float getMaskRatio() {
		return CommonJNI.CImageBuffer_GetMaskRatio(this.swigCPtr, this);
	}

	public PixelFormat getPixelFormat() {
		// Maps the native pixel format code back to a PixelFormat.
		return PixelFormat.fromValue(CommonJNI.CImageBuffer_GetPixelFormat(this.swigCPtr, this));
	}

	public long getWidth() {
		return CommonJNI.CImageBuffer_GetWidth(this.swigCPtr, this);
	}

	public void setAccessMode(AccessMode accessMode) {
		CommonJNI.CImageBuffer_SetAccessMode(this.swigCPtr, this, accessMode.getValue());
	}

	public void setPixelFormat(PixelFormat pixelFormat) {
		CommonJNI.CImageBuffer_SetPixelFormat(this.swigCPtr, this, pixelFormat.getValue());
	}
}
