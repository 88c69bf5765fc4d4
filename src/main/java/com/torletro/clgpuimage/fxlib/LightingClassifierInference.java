package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

class LightingClassifierInference {
    static {
        System.loadLibrary("pf-photoengine-gpuimage");
    }

    /**
     * The returned handle is what runClassifier takes and what deallocModel frees.
     */
    public native long initModel(ByteBuffer modelData);

    public native void deallocModel(long handle);

    /**
     * One row holding the under-exposure score, then the over-exposure score.
     */
    public native float[][] runClassifier(long handle, Bitmap bitmap);
}
