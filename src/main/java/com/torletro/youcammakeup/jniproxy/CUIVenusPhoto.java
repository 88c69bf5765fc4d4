/*
 * Java proxy for the native photo analysis engine, holding a raw pointer and an ownership flag in
 * the same pattern as the other jniproxy types. Each method forwards to UIVenusJNI with this
 * pointer, the proxy itself and, for each argument object, the native handle from that class's
 * static accessor. The model setup calls (the version queries that fill a UIFaceModelCacheVector,
 * the path setters and isModelLoaded) are what ModelVenusPhoto builds on. release deletes the
 * native object only when it is owned, and finalize calls it.
 */
package com.torletro.youcammakeup.jniproxy;

public class CUIVenusPhoto {
	private transient long swigCPtr;
	/**
	 * True when this proxy created the native object and must delete it; release clears it first
	 * so the delete runs at most once.
	 */
	protected transient boolean swigCMemOwn;

	/**
	 * Wraps an existing pointer; with cMemoryOwn false, release leaves the native object alive.
	 */
	protected CUIVenusPhoto(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	/**
	 * Synchronized so that an explicit release and finalize cannot both reach the delete.
	 */
	public synchronized void release() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				UIVenusJNI.delete_CUIVenusPhoto(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}

	}

	/**
	 * Creates a new native engine owned by this proxy; ModelVenusPhoto declares no constructor and
	 * so comes through here.
	 */
	public CUIVenusPhoto() {
		this(UIVenusJNI.new_CUIVenusPhoto(), true);
	}

	public int analyzeImage(CImageBuffer buffer) {
		return UIVenusJNI.CUIVenusPhoto_AnalyzeImage(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}

	public boolean detectOpenMouth(UIFaceRect rect) {
		return UIVenusJNI.CUIVenusPhoto_DetectOpenMouth(this.swigCPtr, this, UIFaceRect.getCPointer(rect), rect);
	}

	/**
	 * Returns a boolean, whereas getInternalModelVersion returns an int status in which 0 means
	 * success, as ModelVenusPhoto checks.
	 */
	public boolean getEmulationModelVersion(UIFaceModelCacheVector vector) {
		return UIVenusJNI.CUIVenusPhoto_GetEmulationModelVersion(this.swigCPtr, this, UIFaceModelCacheVector.getCPointer(vector), vector);
	}

	public int getFaceAlignmentData(UIFaceRect rect, UIFaceAlignmentData data) {
		return UIVenusJNI.CUIVenusPhoto_GetFaceAlignmentData(this.swigCPtr, this, UIFaceRect.getCPointer(rect), rect, UIFaceAlignmentData.getHandle(data), data);
	}

	public int getFaceInfos(int count, UIFaceRectVector vector) {
		return UIVenusJNI.CUIVenusPhoto_GetFaceInfos(this.swigCPtr, this, count, UIFaceRectVector.getCPointer(vector), vector);
	}

	public int getFaceMetadata(int count, UIFaceMetadataVector vector) {
		return UIVenusJNI.CUIVenusPhoto_GetFaceMetadata(this.swigCPtr, this, count, UIFaceMetadataVector.getCPointer(vector), vector);
	}

	@Override
	protected void finalize() {
		this.release();
	}

	public int getInternalModelVersion(UIFaceModelCacheVector vector) {
		return UIVenusJNI.CUIVenusPhoto_GetInternalModelVersion(this.swigCPtr, this, UIFaceModelCacheVector.getCPointer(vector), vector);
	}

	public boolean getMakeupImage(CImageBuffer source, CImageBuffer target, UIVenusPipelineSettings settings, UIFaceMetadataVector metadata) {
		return UIVenusJNI.CUIVenusPhoto_GetMakeupImage(this.swigCPtr, this, CImageBuffer.getHandle(source), source, CImageBuffer.getHandle(target), target, UIVenusPipelineSettings.getHandle(settings), settings, UIFaceMetadataVector.getCPointer(metadata), metadata);
	}

	/**
	 * ModelVenusPhoto.waitModelLoaded polls this every 10 ms until it returns true.
	 */
	public boolean isModelLoaded() {
		return UIVenusJNI.CUIVenusPhoto_IsModelLoaded(this.swigCPtr, this);
	}

	public boolean setEmulationModelPaths(String wrinkle, String redness, String poreDetect, String ageSpot, String textureRemoval, String wrinkleRemoval) {
		return UIVenusJNI.CUIVenusPhoto_SetEmulationModelPaths(this.swigCPtr, this, wrinkle, redness, poreDetect, ageSpot, textureRemoval, wrinkleRemoval);
	}

	/**
	 * Five-path form; the overload below adds eyeSecondStep and mouthSecondStep and calls a native
	 * entry of the same name with those extra paths.
	 */
	public int setInternalModelPaths(String detect, String align, String skinMap, String hairMask, boolean aiTracking) {
		return UIVenusJNI.CUIVenusPhoto_SetInternalModelPaths(this.swigCPtr, this, detect, align, skinMap, hairMask, aiTracking);
	}

	public int setInternalModelPaths(String detect, String align, String skinMap, String hairMask, String eyeSecondStep, String mouthSecondStep, boolean aiTracking) {
		return UIVenusJNI.CUIVenusPhoto_SetInternalModelPaths(this.swigCPtr, this, detect, align, skinMap, hairMask, eyeSecondStep, mouthSecondStep, aiTracking);
	}

	public int setFaceLiftModelPaths(String contourSecondStep, String makeupRegion, String eyeglassDetect) {
		return UIVenusJNI.CUIVenusPhoto_SetFaceLiftModelPaths(this.swigCPtr, this, contourSecondStep, makeupRegion, eyeglassDetect);
	}

	/**
	 * Fills the vector with face-lift model file names; callers treat 0 as success.
	 */
	public int getFaceLiftInternalModelVersion(UIFaceModelCacheVector vector) {
		return UIVenusJNI.CUIVenusPhoto_GetFaceLiftInternalModelVersion(this.swigCPtr, this, UIFaceModelCacheVector.getCPointer(vector), vector);
	}

	/**
	 * Unlike the other face queries, the data argument is converted with getNativePointer rather
	 * than getHandle.
	 */
	public int getLiveFaceAlignment(UIFaceRect rect, UIMakeupLiveFaceAlignData data) {
		return UIVenusJNI.CUIVenusPhoto_GetLiveFaceAlignData(this.swigCPtr, this, UIFaceRect.getCPointer(rect), rect, UIMakeupLiveFaceAlignData.getNativePointer(data), data);
	}

	public int getFacePose(UIFaceRect rect, UIPose pose) {
		return UIVenusJNI.CUIVenusPhoto_GetFacePose(this.swigCPtr, this, UIFaceRect.getCPointer(rect), rect, UIPose.getHandle(pose), pose);
	}

	/**
	 * Adds each alignment point to the list as an [x, y] list of doubles.
	 */
	public void getLandmarks(UIFaceAlignmentData data, java.util.List<Object> landmarks) {
		UIVenusJNI.CUIVenusPhoto_GetLandmarks(this.swigCPtr, this, UIFaceAlignmentData.getHandle(data), data, landmarks);
	}

	/**
	 * Fills the list the same way getLandmarks does, but from live alignment data.
	 */
	public void getLiveLandmarks(UIMakeupLiveFaceAlignData data, java.util.List<Object> landmarks) {
		UIVenusJNI.CUIVenusPhoto_GetLiveLandmarks(this.swigCPtr, this, UIMakeupLiveFaceAlignData.getNativePointer(data), data, landmarks);
	}

	/**
	 * Like releasePipeline below, this leaves swigCPtr and swigCMemOwn unchanged, unlike release.
	 */
	public void releaseDetector() {
		UIVenusJNI.CUIVenusPhoto_ReleaseDetector(this.swigCPtr, this);
	}

	public void releasePipeline() {
		UIVenusJNI.CUIVenusPhoto_ReleasePipeline(this.swigCPtr, this);
	}

	/**
	 * The removal passes write the mask of the region the last makeup image changed into the buffer.
	 */
	public boolean runDarkCircleRemoval(CImageBuffer buffer) {
		// This method and the five run methods after it all call the same native RunRemoval with
		// the same arguments, so the result depends only on the buffer and native state, not on
		// which method is called.
		return UIVenusJNI.CUIVenusPhoto_RunRemoval(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}

	public boolean runEyeBagRemoval(CImageBuffer buffer) {
		return UIVenusJNI.CUIVenusPhoto_RunRemoval(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}

	public boolean runPoreRemoval(CImageBuffer buffer) {
		return UIVenusJNI.CUIVenusPhoto_RunRemoval(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}

	public boolean runRednessRemoval(CImageBuffer buffer) {
		return UIVenusJNI.CUIVenusPhoto_RunRemoval(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}

	public boolean runUnevenSkintone(CImageBuffer buffer) {
		return UIVenusJNI.CUIVenusPhoto_RunRemoval(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}

	public boolean runWrinkleRemoval(CImageBuffer buffer) {
		return UIVenusJNI.CUIVenusPhoto_RunRemoval(this.swigCPtr, this, CImageBuffer.getHandle(buffer), buffer);
	}
}
