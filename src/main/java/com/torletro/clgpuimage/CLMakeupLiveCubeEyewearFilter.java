/*
 * Shared constants and a metadata holder for a cube eyewear GL filter. The constants are RGB
 * colours, 3D anchor points for the eyes, cube and nose, and a default eight-float array.
 * LiveCubeEyewearMetaData carries per-frame pose and matrix values. Its Copy method fills this
 * instance's preallocated arrays from another instance through copyArray, so the target's array
 * references never change.
 */
package com.torletro.clgpuimage;

public abstract class CLMakeupLiveCubeEyewearFilter extends GlFilter {
    public static final float[] DIM_GRAY = {0.3485f, 0.3485f, 0.3485f};
    public static final float[] LIGHT_GRAY = {0.8f, 0.8f, 0.8f};
    public static final float[] PALE_GRAY = {0.9023f, 0.9023f, 0.9023f};
    public static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    public static final float[] GREEN = {0.0f, 1.0f, 0.0f};
    public static final float[] BLUE = {0.0f, 0.0f, 1.0f};
    public static final float[] RED = {1.0f, 0.0f, 0.0f};
    public static final float[] LEFT_EYE_POSITION = {-0.687f, 0.48f, -0.43856f};
    public static final float[] RIGHT_EYE_POSITION = {0.687f, 0.48f, -0.43856f};
    public static final float[] CUBE_POSITION = {0.0f, 0.95f, -2.7f};
    public static final float[] NOSE_POSITION = {0.0f, 0.7f, -1.07f};
    public static final float[] DEFAULT_DATA = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Copies the first size elements. Both arrays must hold at least size elements, or
     * System.arraycopy throws IndexOutOfBoundsException.
     */
    public static void copyArray(Object src, Object dst, int size) {
        System.arraycopy(src, 0, dst, 0, size);
    }

    public static class LiveCubeEyewearMetaData {
        public boolean is_flip;
        public boolean is_valid = false;
        public int rotation;
        public float pd_scale;
        public float[] pose_parameters = new float[6];
        public float[] pnp_matrices = new float[12];
        public float[] camera_matrix = new float[9];
        public float[] normal_pnp_matrices = new float[16];

        public void Copy(LiveCubeEyewearMetaData metaData) {
            // A null source leaves every field unchanged.
            if (metaData != null) {
                this.is_valid = metaData.is_valid;
                // When the source is invalid, only the flag is copied, and the pose and matrix
                // fields keep their earlier values.
                if (this.is_valid) {
                    this.rotation = metaData.rotation;
                    this.is_flip = metaData.is_flip;
                    this.pd_scale = metaData.pd_scale;
                    CLMakeupLiveCubeEyewearFilter.copyArray(metaData.pose_parameters, this.pose_parameters, 6);
                    CLMakeupLiveCubeEyewearFilter.copyArray(metaData.pnp_matrices, this.pnp_matrices, 12);
                    CLMakeupLiveCubeEyewearFilter.copyArray(metaData.camera_matrix, this.camera_matrix, 9);
                    CLMakeupLiveCubeEyewearFilter.copyArray(metaData.normal_pnp_matrices, this.normal_pnp_matrices, 16);
                }
            }
        }
    }
}
