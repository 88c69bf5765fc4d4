/*
 * Wraps a FilterRenderer built from the given GlFilter and forwards each GLSurfaceView.Renderer
 * callback to it unchanged, with the same arguments.
 */
package app.reshape

import android.opengl.GLSurfaceView
import aicolor.plugin.FilterRenderer
import com.torletro.clgpuimage.GlFilter
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Adapts FilterRenderer to GLSurfaceView.Renderer.  */
internal class RendererAdapter(filter: GlFilter) : GLSurfaceView.Renderer {
    /**
     * Created once in init and exposed so callers reach the same instance the surface draws with.
     */
    val renderer: FilterRenderer

    init {
        renderer = FilterRenderer(filter)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        renderer.onSurfaceCreated(gl, config)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        renderer.onSurfaceChanged(gl, width, height)
    }

    override fun onDrawFrame(gl: GL10) {
        renderer.onDrawFrame(gl)
    }
}
