/*
 * Declares static native entry points to create, run and delete a repair detector. Creation
 * returns a long handle, which the other two take first, alongside the matching Java objects.
 */
package com.torletro.youcammakeup.jniproxy;

import nativelib.NativeLibraryLoader;

public abstract class UIRepairDetectorJNI {
  public final native static void CUIRepairDetector_Predict(long jarg1, CUIRepairDetector jarg1_, long jarg2, CImageBuffer jarg2_, float[] jarg3, float[] jarg4);
  public final native static long new_CUIRepairDetector(String jarg1, String jarg2, int jarg3);
  public final native static void delete_CUIRepairDetector(long jarg1);
  // Ensures the native library is loaded before any native call.
  static {
    NativeLibraryLoader.load();
  }
}
