package gles;

/** The checked GL calls of aicolor/plugin/EffectFrameBuffer: app.gles.CheckedGles20 (shared/JOINS.md). */
public final class GlWrapper extends app.gles.CheckedGles20 {
}
