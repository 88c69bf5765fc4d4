/*
 * Stand-in (stubs/) for the GPU image library's colour-table (look-up) filter, with the blends it
 * applies outside the faces (b_2) and its frame (c_3) as plain types. It keeps what it is built
 * with and its strength (z: 0..1); drawing is as GlFilter states (Robolectric's GL does nothing).
 */
package com.torletro.clgpuimage;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

public class c_2 extends FaceAwareFilter {
    public final q_2 mode;
    public final p_2 smoothing;
    public final String colorTablePath;
    public final b_2[] preOutOfFaceBlend;
    public final boolean outOfFaceBlur;
    public final int outOfFaceBlurIntensity;
    public final b_2[] outOfFaceBlend;
    public final b_2[] postOutOfFaceBlend;
    public final c_3 frame;
    public float strength = 1f;

    public c_2(q_2 mode, p_2 smoothing, String colorTablePath, b_2[] preOutOfFaceBlend, boolean outOfFaceBlur,
            int outOfFaceBlurIntensity, b_2[] outOfFaceBlend, b_2[] postOutOfFaceBlend, c_3 frame, AssetManager assets,
            boolean flag, int value, boolean enabled) {
        this.mode = mode;
        this.smoothing = smoothing;
        this.colorTablePath = colorTablePath;
        this.preOutOfFaceBlend = preOutOfFaceBlend;
        this.outOfFaceBlur = outOfFaceBlur;
        this.outOfFaceBlurIntensity = outOfFaceBlurIntensity;
        this.outOfFaceBlend = outOfFaceBlend;
        this.postOutOfFaceBlend = postOutOfFaceBlend;
        this.frame = frame;
    }

    public void z(float strength) {
        this.strength = strength;
    }

    /** A blend image (a) and how it blends (b). */
    public static class b_2 {
        public Bitmap a;
        public o_2 b;
    }

    /** A frame image (a) and its stretch edges (b). */
    public static class c_3 {
        public Bitmap a;
        public RectF b;
    }
}
