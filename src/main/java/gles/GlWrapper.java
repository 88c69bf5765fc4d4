package gles;

/** The checked GL calls of aicolor/plugin/EffectFrameBuffer: app.gles.CheckedGles20, which GLMoreUtils names gl.GlWrapper. */
public final class GlWrapper extends app.gles.CheckedGles20 {
}
