/*
 * Decodes image bytes into bitmaps, converts them to the requested pixel config, fits them to a
 * size limit and applies the EXIF rotation, then encodes bitmaps to JPEG or PNG bytes or files.
 * readExif runs before each decode so the rotation is known. The loaders pass every intermediate
 * bitmap through copyBitmap, scaleBitmap and rotateBitmap in that order, and each step recycles
 * the bitmap it replaces. dumpToFile instead hands a bitmap to the native CImageBuffer and
 * releases that buffer on every path.
 */
package aicolor.plugin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import exif.ExifReader
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.pf.common.utility.Logger
import base.AppContextHolder
import imaging.PixelFormat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

internal typealias MiscUtils = ImageCodec
internal typealias ImageUtils = ImageCodec

internal object ImageCodec {

    /**
     * The engine library's path in the directory where the app's native libraries are installed.
     */
    val liteLibPath: String
        get() {
            val context = AppContextHolder.getApplicationContext()
            return context.applicationInfo.nativeLibraryDir + "/libtensorflowlite_pf.so"
        }

    fun loadImage(data: ByteArray, options: BitmapFactory.Options): Bitmap? {
        val exif = readExif(data)
        // A missing or unreadable EXIF block gives 0, so the bitmap is not rotated.
        val rotation = exif?.rotation ?: 0
        val decoded = try {
            ByteArrayInputStream(data).use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: IOException) {
            Logger.error("MiscUtils", "[loadImage] failed", e)
            null
        } ?: return null
        var bitmap = decoded
        // The decoder may return a config other than the preferred one. Here inPreferredConfig
        // must be non-null, because the `!!` throws on null.
        if (bitmap.config != options.inPreferredConfig) {
            val converted = copyBitmap(bitmap, options.inPreferredConfig!!)
            bitmap.recycle()
            bitmap = converted
        }
        if (rotation != 0) {
            bitmap = rotateBitmap(bitmap, rotation)
        }
        return bitmap
    }

    fun loadImageToLimit(data: ByteArray, limit: Int): EffectImage? {
        val exif = readExif(data)
        val rotation = exif?.rotation ?: 0
        val options = BitmapFactory.Options()
        return try {
            options.inJustDecodeBounds = true
            ByteArrayInputStream(data).use { BitmapFactory.decodeStream(it, null, options) }
            // The reported size is the upright size. For a 90 or 270 degree rotation the width and
            // height are swapped, so a 4000x3000 source rotated 90 degrees is reported as
            // 3000x4000.
            val actual = if (rotation % 180 == 0) {
                Pair(options.outWidth, options.outHeight)
            } else {
                Pair(options.outHeight, options.outWidth)
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            // Halve the bounds until both sides fit the limit, then step back one power of two
            if (limit > 0) {
                // Example with 4000x3000 and limit 1000: the bounds go to 2000x1500 with sample
                // size 2, then to 1000x750 with sample size 4, and the loop stops. A limit of 0 or
                // less skips the loop.
                while (options.outWidth > limit || options.outHeight > limit) {
                    options.outWidth /= 2
                    options.outHeight /= 2
                    options.inSampleSize *= 2
                }
            }
            // Stepping back one power of two decodes at about 2000x1500 rather than 1000x750. This
            // keeps the decoded image at least as large as the target, and scaleBitmap then brings
            // it down exactly. maxOf keeps the sample size at 1 or more.
            options.inSampleSize = maxOf(1, options.inSampleSize / 2)
            val decoded = ByteArrayInputStream(data).use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            var bitmap = decoded
            if (bitmap.config != options.inPreferredConfig) {
                val converted = copyBitmap(bitmap, options.inPreferredConfig!!)
                bitmap.recycle()
                bitmap = converted
            }
            // The ratio is width over height of the decoded bitmap. scaleBitmap recycles the
            // decoded bitmap whenever it returns a new one. A limit of 0 or less keeps the decoded
            // size.
            if (limit > 0) {
                bitmap = scaleBitmap(bitmap, limit, bitmap.width.toFloat() / bitmap.height)
            }
            if (rotation != 0) {
                bitmap = rotateBitmap(bitmap, rotation)
            }
            EffectImage(actual.first, actual.second, bitmap)
        } catch (e: IOException) {
            Logger.error("MiscUtils", "[loadImageToLimit] failed", e)
            null
        }
    }

    fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        val bytes = baos.toByteArray()
        // The input bitmap is recycled once it is encoded, so the caller must not use it
        // afterwards. toPngBytes leaves its input intact.
        bitmap.recycle()
        return bytes
    }

    fun toPngBytes(bitmap: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    fun saveBitmap(bitmap: Bitmap, filePath: String, quality: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): Boolean {
        val file = File(filePath)
        return try {
            // use closes the stream also when writing or flushing fails.
            FileOutputStream(file).use { out ->
                bitmap.compress(format, quality, out)
                out.flush()
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun copyBitmap(bitmap: Bitmap, config: Bitmap.Config): Bitmap {
        val copy = Bitmap.createBitmap(bitmap.width, bitmap.height, config)
        val canvas = Canvas(copy)
        // The source and destination rects are the same size, so the bitmap is only redrawn in the
        // new config and never scaled.
        canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), Rect(0, 0, copy.width, copy.height), newPaint())
        return copy
    }

    fun dumpToFile(bitmap: Bitmap?, filePath: String, preprocess: Boolean, pixelFormat: PixelFormat?): Boolean {
        val buffer = if (pixelFormat != null) CImageBuffer(pixelFormat) else CImageBuffer()
        return try {
            buffer.attachAndroidBitmap(bitmap)
            if (preprocess) {
                CImageBuffer.swapColorChannels(buffer)
            }
            buffer.dumpToFile(filePath)
        } catch (t: Throwable) {
            Logger.error("MiscUtils", "[dumpToFile] failed. filePath:$filePath", t)
            false
        } finally {
            buffer.release()
            buffer.destroy()
        }
    }

    fun readExif(data: ByteArray): ExifReader? {
        return try {
            ByteArrayInputStream(data).use { ExifReader(it) }
        } catch (t: Throwable) {
            Logger.error("MiscUtils", "[getExif] failed", t)
            null
        }
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360 return the same instance. Any other angle returns a new bitmap, and the
        // input is not recycled.
        if (degrees % 360 == 0) {
            return bitmap
        }
        val matrix = Matrix()
        matrix.setRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    fun scaleBitmap(input: Bitmap, maxSize: Int, ratio: Float): Bitmap {
        val width = input.width
        val height = input.height
        // The input is returned unchanged only when it already fits and its width is even.
        // Otherwise it is resized, so an odd width is bumped to even even when no scaling is
        // needed.
        if (width <= maxSize && height <= maxSize && width % 2 == 0) {
            return input
        }
        var adjustedRatio = ratio
        // The ratio is turned into short side over long side so it can be multiplied by the
        // longer, clamped side. For example, 2000x1500 with maxSize 1000 gives 1000 by rint(1000 ×
        // 0.75) = 750.
        if (adjustedRatio > 1.0f) {
            adjustedRatio = 1 / adjustedRatio
        }
        var scaledWidth: Int
        var scaledHeight: Int
        if (width > height) {
            scaledWidth = min(maxSize, width)
            scaledHeight = Math.rint((scaledWidth * adjustedRatio).toDouble()).toFloat().toInt()
        } else {
            scaledHeight = min(maxSize, height)
            scaledWidth = Math.rint((scaledHeight * adjustedRatio).toDouble()).toFloat().toInt()
        }
        if (scaledWidth % 2 == 1) {
            scaledWidth++
        }
        // createScaledBitmap can return the input itself when the size is unchanged. That is why
        // the input is recycled only when the output is a different instance.
        val output = Bitmap.createScaledBitmap(input, scaledWidth, scaledHeight, true)
        if (input != output) {
            input.recycle()
        }
        return output
    }

    fun newPaint(): Paint = Paint(199)
}
