/*
 * One 8-bit YUV 4:2:0 picture held as three packed planes (Y, then U and V at half the width and
 * height), read from and written to codec buffers. A codec buffer is reached as an Image where the
 * codec gives one, else through the buffer's layout in its format: planar (I420) or semi-planar
 * (NV12, U and V interleaved), with the format's stride and slice height.
 */
package app.video.export

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import java.nio.ByteBuffer

class YuvFrame(val width: Int, val height: Int) {
    val chromaWidth = (width + 1) / 2
    val chromaHeight = (height + 1) / 2
    private val planes = arrayOf(
        ByteArray(width * height),
        ByteArray(chromaWidth * chromaHeight),
        ByteArray(chromaWidth * chromaHeight)
    )

    /** A plane of a codec buffer: sample (x, y) is at offset + y × rowStride + x × pixelStride. */
    class Plane(val buffer: ByteBuffer, val offset: Int, val rowStride: Int, val pixelStride: Int) {
        fun index(x: Int, y: Int) = offset + y * rowStride + x * pixelStride
    }

    private fun size(plane: Int) = if (plane == 0) width else chromaWidth
    private fun rows(plane: Int) = if (plane == 0) height else chromaHeight

    fun readFrom(source: List<Plane>): YuvFrame {
        for (p in 0..2) {
            val w = size(p)
            for (y in 0 until rows(p)) for (x in 0 until w) {
                planes[p][y * w + x] = source[p].buffer.get(source[p].index(x, y))
            }
        }
        return this
    }

    fun writeTo(target: List<Plane>) {
        for (p in 0..2) {
            val w = size(p)
            for (y in 0 until rows(p)) for (x in 0 until w) {
                target[p].buffer.put(target[p].index(x, y), planes[p][y * w + x])
            }
        }
    }

    /** This picture at another size, each sample taken from the nearest one. */
    fun scaled(newWidth: Int, newHeight: Int): YuvFrame {
        if (newWidth == width && newHeight == height) return this
        val out = YuvFrame(newWidth, newHeight)
        for (p in 0..2) {
            val w = out.size(p)
            val h = out.rows(p)
            for (y in 0 until h) for (x in 0 until w) {
                out.planes[p][y * w + x] = planes[p][(y * rows(p) / h) * size(p) + x * size(p) / w]
            }
        }
        return out
    }

    /** The picture in RGB (BT.601, video range). */
    fun toBitmap(): Bitmap {
        val pixels = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val c = 1.164f * ((planes[0][y * width + x].toInt() and 0xFF) - 16)
            val i = (y / 2) * chromaWidth + x / 2
            val u = (planes[1][i].toInt() and 0xFF) - 128
            val v = (planes[2][i].toInt() and 0xFF) - 128
            val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (c - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
            val b = (c + 2.017f * u).toInt().coerceIn(0, 255)
            pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private val SEMI_PLANAR = setOf(
            CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
        )

        /** The planes of a codec's input or output buffer, whose layout format describes. */
        fun planesOf(codec: MediaCodec, index: Int, input: Boolean, format: MediaFormat, width: Int, height: Int): List<Plane> {
            val image: Image? = if (input) codec.getInputImage(index) else codec.getOutputImage(index)
            if (image != null) {
                return image.planes.map { Plane(it.buffer, 0, it.rowStride, it.pixelStride) }
            }
            val buffer = (if (input) codec.getInputBuffer(index) else codec.getOutputBuffer(index))!!
            val stride = format.intOr(MediaFormat.KEY_STRIDE, width)
            val sliceHeight = format.intOr(MediaFormat.KEY_SLICE_HEIGHT, height)
            val lumaSize = stride * sliceHeight
            val y = Plane(buffer, 0, stride, 1)
            return if (format.intOr(MediaFormat.KEY_COLOR_FORMAT, 0) in SEMI_PLANAR) {
                listOf(y, Plane(buffer, lumaSize, stride, 2), Plane(buffer, lumaSize + 1, stride, 2))
            } else {
                val chromaStride = (stride + 1) / 2
                val chromaSize = chromaStride * ((sliceHeight + 1) / 2)
                listOf(y, Plane(buffer, lumaSize, chromaStride, 1), Plane(buffer, lumaSize + chromaSize, chromaStride, 1))
            }
        }

        /** The byte count of a planar picture of this size, as a codec buffer must hold. */
        fun byteCount(width: Int, height: Int) = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)

        private fun MediaFormat.intOr(key: String, default: Int) =
            if (containsKey(key)) getInteger(key).takeIf { it > 0 } ?: default else default
    }
}
