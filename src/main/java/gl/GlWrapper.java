package gl;

/** The checked GL calls of com/pf/common/opengl/GLMoreUtils: app.gles.CheckedGles20, which EffectFrameBuffer names gles.GlWrapper. */
public final class GlWrapper extends app.gles.CheckedGles20 {
}
