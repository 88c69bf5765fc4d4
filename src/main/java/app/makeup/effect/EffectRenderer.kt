package app.makeup.effect

import android.opengl.GLSurfaceView
import app.makeup.view.GlRenderer
import com.torletro.clgpuimage.GlFilter
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Hands every GLSurfaceView callback to GlRenderer, so they run on the GL thread.
 */
class EffectRenderer(filter: GlFilter) : GLSurfaceView.Renderer {

    /**
     * Owns the filter pipeline; every frame and surface event goes through here.
     */
    val pipeline = GlRenderer(filter)

    override fun onDrawFrame(gl: GL10) {
        pipeline.onDrawFrame(gl)
    }

    /**
     * Called with the new width and height when the surface size changes.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        pipeline.onSurfaceChanged(gl, width, height)
    }

    /**
     * Called when the surface is created or recreated.
     */
     override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        pipeline.onSurfaceCreated(gl, config)
    }
}
