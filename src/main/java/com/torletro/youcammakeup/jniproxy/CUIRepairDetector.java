/*
 * Holds a long handle to a native repair detector. The public constructor creates the detector as
 * owned. predict forwards the handle, both image references and the output arrays to native code.
 * release or finalize frees the detector at most once.
 */
package com.torletro.youcammakeup.jniproxy;

public class CUIRepairDetector {
  protected transient boolean owned;
  private transient long nativeHandle;

  protected CUIRepairDetector(long pHandle, boolean owned) {
    this.owned = owned;
    this.nativeHandle = pHandle;
  }

  public void predict(CImageBuffer pSrcImg, float[] pPredLabel, float[] pPredWeight) {
    UIRepairDetectorJNI.CUIRepairDetector_Predict(this.nativeHandle, this, CImageBuffer.getHandle(pSrcImg), pSrcImg, pPredLabel, pPredWeight);
  }

  // Frees the native object only if this wrapper owns it.
  public synchronized void release() {
    // A zero handle means already released, so repeated calls do nothing.
    if (this.nativeHandle != 0L) {
      if (this.owned) {
        this.owned = false;
        UIRepairDetectorJNI.delete_CUIRepairDetector(this.nativeHandle);
      }
      // Zeroed even when not owned, so predict afterwards passes 0.
      this.nativeHandle = 0L;
    }
  }

  @Override
  protected void finalize() {
    this.release();
  }

  public CUIRepairDetector(String pModelPath, String pMaskPath, int pNumCategories) {
    this(UIRepairDetectorJNI.new_CUIRepairDetector(pModelPath, pMaskPath, pNumCategories), true);
  }
}
