/*
 * A bitmap paired with a native image buffer (CImageBuffer, 32-bit RGBA). The buffer takes the
 * bitmap's pixels when they are paired; the engine calls then work on the buffer, and the pixels
 * go back into a bitmap through copyToBitmap or androidBitmap. byteBuffer hands out the buffer's
 * pixels (R, G, B, A bytes) for in-place work; whatever is written there becomes the buffer's
 * pixels at the next use of imageBuffer.
 */
package com.renvivel.yce.effectservice

import android.graphics.Bitmap
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import imaging.PixelFormat
import java.nio.ByteBuffer

class ImageBufferWrapper() {
    private val buffer = CImageBuffer(PixelFormat.Format32bppRGBA)
    private var bitmap: Bitmap? = null
    private var pixels: ByteBuffer? = null

    constructor(bitmap: Bitmap) : this() {
        pair(bitmap)
    }

    /** The native buffer, holding any pixels written into byteBuffer since it was handed out. */
    val imageBuffer: CImageBuffer
        get() {
            pixels?.let { bytes ->
                pixels = null
                val written = Bitmap.createBitmap(buffer.width.toInt(), buffer.height.toInt(), Bitmap.Config.ARGB_8888)
                written.copyPixelsFromBuffer(bytes.rewind())
                buffer.attachAndroidBitmap(written)
            }
            return buffer
        }

    val width: Long
        get() = imageBuffer.width

    val height: Long
        get() = imageBuffer.height

    /** The paired bitmap (a new one of the buffer's size when none is), holding the buffer's pixels. */
    val androidBitmap: Bitmap
        get() = (bitmap ?: Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888).also { bitmap = it })
            .also { copyToBitmap(it) }

    /** The buffer's pixels as R, G, B, A bytes; null when the buffer is empty. */
    val byteBuffer: ByteBuffer?
        get() {
            if (width == 0L || height == 0L) return null
            val out = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
            copyToBitmap(out)
            return ByteBuffer.allocateDirect(out.byteCount).also {
                out.copyPixelsToBuffer(it)
                out.recycle()
                it.rewind()
                pixels = it
            }
        }

    private fun pair(bitmap: Bitmap): Boolean {
        this.bitmap = bitmap
        val argb = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return buffer.attachAndroidBitmap(argb)
    }

    /** Pairs the buffer with a new blank width x height bitmap (4 bytes per pixel). */
    fun allocate(width: Long, height: Long, bytesPerPixel: Long): Boolean =
            bytesPerPixel == 4L && pair(Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888))

    /** Writes the buffer's pixels into dst, which must be of the buffer's size; false otherwise. */
    fun copyToBitmap(dst: Bitmap): Boolean {
        if (dst.width.toLong() != width || dst.height.toLong() != height) return false
        val out = Bitmap.createBitmap(dst.width, dst.height, Bitmap.Config.ARGB_8888)
        val target = CImageBuffer(PixelFormat.Format32bppRGBA)
        val done = target.attachAndroidBitmap(out) && CImageBuffer.convertColorDepth(imageBuffer, target) && target.detachAndroidBitmap()
        target.release()
        if (done) {
            if (dst.config == Bitmap.Config.ARGB_8888) {
                // Written as bytes, which reach an immutable bitmap too, as the engine's memory would.
                val bytes = ByteBuffer.allocate(out.byteCount)
                out.copyPixelsToBuffer(bytes)
                dst.copyPixelsFromBuffer(bytes.rewind())
            } else {
                val colors = IntArray(dst.width * dst.height)
                out.getPixels(colors, 0, dst.width, 0, 0, dst.width, dst.height)
                dst.setPixels(colors, 0, dst.width, 0, 0, dst.width, dst.height)
            }
        }
        out.recycle()
        return done
    }

    fun copyTo(dst: Bitmap) = copyToBitmap(dst)

    /** Exchanges the red and blue bytes of every pixel (RGBA <-> BGRA). */
    fun swapChannels(): Boolean = CImageBuffer.swapColorChannels(imageBuffer)

    fun release() {
        pixels = null
        bitmap = null
        buffer.release()
    }
}
