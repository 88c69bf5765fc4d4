/*
 * Draws bitmaps onto one Flutter surface texture and keeps its own copy of the last image drawn.
 */
package aicolor.plugin

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import com.pf.common.utility.Bitmaps as BitmapUtils
import io.flutter.view.TextureRegistry

class TextureFrame(private val entry: TextureRegistry.SurfaceTextureEntry) {
    private val surfaceTexture: SurfaceTexture = entry.surfaceTexture()
    var lastFrame: Bitmap? = null
        private set

    fun release() {
        entry.release()
        BitmapUtils.recycle(lastFrame)
        lastFrame = null
    }

    fun drawFrame(fromImage: Bitmap) {
        // The buffer is resized to each image, so the image is drawn at 0,0 unscaled; a null
        // canvas skips drawing but the frame is still recorded.
        surfaceTexture.setDefaultBufferSize(fromImage.width, fromImage.height)
        val surface = Surface(surfaceTexture)
        try {
            val canvas = surface.lockCanvas(null)
            if (canvas != null) {
                canvas.drawBitmap(fromImage, 0f, 0f, null)
                surface.unlockCanvasAndPost(canvas)
            }
        } finally {
            surface.release()
        }
        // The previous copy is recycled first, so any bitmap handed out earlier becomes unusable;
        // keeping a copy lets the caller recycle its own image.
        BitmapUtils.recycle(lastFrame)
        lastFrame = fromImage.copy(fromImage.config ?: Bitmap.Config.ARGB_8888, false)
    }
}
