package gles;

/** The checked GL calls of aicolor/plugin/EffectFrameBuffer and com/pf/common/opengl/GLMoreUtils: app.gles.CheckedGles20. */
public final class GlWrapper extends app.gles.CheckedGles20 {
}
