package gl;

/** The checked GL calls of com/pf/common/opengl/GLMoreUtils: app.gles.CheckedGles20 (shared/JOINS.md). */
public final class GlWrapper extends app.gles.CheckedGles20 {
}
