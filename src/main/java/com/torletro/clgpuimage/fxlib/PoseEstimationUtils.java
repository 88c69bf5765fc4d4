/*
 * Static native bindings for pose detection, landmarks and segmentation. The static block loads
 * the native library when the class is initialized, before any of these methods can be called.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public abstract class PoseEstimationUtils {
    static
    {
        System.loadLibrary("pf-photoengine-gpuimage");
    }

    static native public void initModel(ByteBuffer detection, ByteBuffer pose);
    static native public float[][] runPoseDetection(Bitmap inputBitmap, float txratio, float tyratio, float sxratio, float syratio, boolean modifyInput, boolean findMultiPerson);
    static native public float[][] getLandmarks(Bitmap inputBitmap, float txratio, float tyratio, float sxratio, float syratio, PoseEstimationData poseset, boolean hasBug, boolean isMultiPerson);
    static native public float[][] getSegmentation();
}
