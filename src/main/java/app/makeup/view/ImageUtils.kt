/*
 * Decodes image bytes into bitmaps, normalises them, and writes bitmaps to files through a native
 * image buffer. decodeSampled and decodeBitmap both read the EXIF rotation first and decode from a
 * fresh stream over the same byte array. They redraw the result into the options' preferred config
 * when the decoder chose another, and rotate last. decodeSampled also reads the bounds first to
 * pick a sample size, then scales so the longer side fits maxSize with an even width. Bitmaps
 * replaced by a config copy or a rescale are recycled, so callers must not keep references to
 * them.
 */
package app.makeup.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import exif.ExifReader
import imaging.PixelFormat
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import com.pf.common.utility.Logger

internal class ImageUtils {

    /**
     * Holds every helper, so callers reach them through ImageUtils without an instance.
     */
    companion object ImageUtilsCompanion {

        /**
         * 以指定配置复制位图
         */
        private fun copyWithConfig(bitmap: Bitmap, config: Bitmap.Config, needFlip: Boolean): Bitmap {
            // With needFlip, each odd side grows by one pixel, so 101x75 becomes a 102x76 canvas
            // and the source is stretched to fill it; without it the copy keeps the source size.
            var originWidth = bitmap.width
            var originHeight = bitmap.height
            if (needFlip) {
                if (originWidth % 2 == 1) {
                    originWidth += 1
                }
                if (originHeight % 2 == 1) {
                    originHeight += 1
                }
            }
            val result = Bitmap.createBitmap(originWidth, originHeight, config)
            val canvas = Canvas(result)
            val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
            val desRect = Rect(0, 0, result.width, result.height)
            // The input bitmap is left untouched and is not recycled here; callers do that.
            canvas.drawBitmap(bitmap, srcRect, desRect, createPaint())
            return result
        }

        /**
         * 按指定角度旋转位图
         */
        private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            var result = bitmap
            // A multiple of 360, including 0 and -360, returns the input itself; any other angle
            // yields a new bitmap, with width and height swapped for 90 or 270, and the input is
            // not recycled.
            if (orientation % 360 != 0) {
                val m = Matrix()
                m.setRotate(orientation.toFloat())
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
            }
            return result
        }

        /**
         * 缩放位图
         */
        private fun scaleBitmap(bitmap: Bitmap, smallSide: Int, sizeRatio: Float, needFlip: Boolean): Bitmap {
            val sw = bitmap.width
            val sh = bitmap.height

            // Returns early only when both sides fit within smallSide and the width is already
            // even; an odd width such as 999x500 still goes on to be padded.
            if (sw <= smallSide && sh <= smallSide && sw % 2 == 0) {
                return bitmap
            }

            var widthRatio = sizeRatio
            // Folding the ratio to at most 1 lets both branches multiply the clamped longer side
            // by it: 2000x1500 gives 1.333, folded to 0.75.
            if (widthRatio > 1.0) {
                widthRatio = 1 / widthRatio
            }
            val result: Bitmap

            if (sw > sh) {
                // Landscape: width 2000 is clamped to smallSide 1000, and height becomes rint(1000
                // * 0.75) = 750.
                val scaledW = Math.min(smallSide, sw)
                val scaledH = Math.rint((scaledW * widthRatio).toDouble()).toFloat().toInt()
                val flipfixScaledW = if (scaledW % 2 == 1) scaledW + 1 else scaledW
                // needFlip is passed as the filter argument, so true gives filtered scaling.
                result = Bitmap.createScaledBitmap(bitmap, flipfixScaledW, scaledH, needFlip)
            } else {
                // Portrait and square take this branch: 1500x2000 keeps ratio 0.75, so height
                // becomes 1000 and width rint(750) = 750.
                val scaledH = Math.min(smallSide, sh)
                val scaledW = Math.rint((scaledH * widthRatio).toDouble()).toFloat().toInt()
                // An odd width is bumped by one, for example 749 becomes 750, which stretches the
                // image horizontally by a pixel.
                val flipfixScaledW = if (scaledW % 2 == 1) scaledW + 1 else scaledW
                result = Bitmap.createScaledBitmap(bitmap, flipfixScaledW, scaledH, needFlip)
            }

            // createScaledBitmap can return the same instance when the size is unchanged, so the
            // input is recycled only when a new bitmap was produced.
            if (bitmap != result) {
                bitmap.recycle()
            }
            return result
        }

        /**
         * 将位图存储到文件
         */
        fun saveToFile(bitmap: Bitmap?, filePath: String, swapColorChannels: Boolean, bufferConfig: PixelFormat?): Boolean {
            var swapChannels = swapColorChannels
            var result = false
            var cImageBuffer: CImageBuffer? = null

            // Without a PixelFormat the buffer uses its default format.
            if (bufferConfig != null) {
                cImageBuffer = CImageBuffer(bufferConfig)
            } else {
                cImageBuffer = CImageBuffer()
            }
            try {
                cImageBuffer.attachAndroidBitmap(bitmap)
                if (swapChannels) {
                    CImageBuffer.swapColorChannels(cImageBuffer)
                }
                // The bitmap is attached, optionally channel-swapped in place, then dumped; any
                // Throwable is logged and yields false.
                result = cImageBuffer.dumpToFile(filePath)
            } catch (error: Throwable) {
                Logger.errorWithThrowable("MiscUtils", "dumpToFile fail. filePath:$filePath", error)
            } finally {
                // The finally block detaches and destroys the native buffer on every path, so it
                // never outlives the call.
                cImageBuffer.detachAndroidBitmap()
                cImageBuffer.destroy()
            }

            return result
        }


        /**
         * 根据指定参数解码位图边界
         */
        fun decodeBounds(fileInput: ByteArray, options: BitmapFactory.Options) {
            //正式解码之前先解码位图边界
            try {
                var inputStream: InputStream? = null
                inputStream = ByteArrayInputStream(fileInput)
                // With this flag set, decodeStream only fills outWidth, outHeight and outMimeType
                // in the caller's options and returns no pixels; the flag stays true afterwards,
                // so callers must clear it before a real decode.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, options)
            } catch (e: IOException) {
            }

        }

        /**
         * 获取图片的 exif 信息，一旦出错返回null
         */
        fun readExif(imageData: ByteArray): ExifReader? {
            // Any Throwable from the reader gives null, which both decoders treat as rotation 0.
            var result: ExifReader? = null
            try {
                val inputStream = ByteArrayInputStream(imageData)
                result = ExifReader(inputStream)
            } catch (error: Throwable) { }
            return result
        }

        /**
         * A new paint per call with bitmap filtering, anti-alias and dither, which smooths the
         * stretch in copyWithConfig.
         */
        private fun createPaint(): Paint {
            val dstPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG
                    or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            return dstPaint
        }

        /**
         * 打开新输入流，并解析图片
         */
        fun decodeBitmap(fileInput: ByteArray, options: BitmapFactory.Options): Bitmap? {
            var result: Bitmap? = null
            val exif = readExif(fileInput)
            val orientation = exif?.rotation ?: 0
            var inputStream: InputStream? = null
            try {
                inputStream = ByteArrayInputStream(fileInput)
                result = BitmapFactory.decodeStream(inputStream, null, options)

                if (result != null) {
                    val config1 = result.config
                    val config2 = options.inPreferredConfig
                    // The decoder may ignore inPreferredConfig; when it does, the bitmap is
                    // redrawn into the requested config and the decoded one recycled.
                    if (config1 != config2) {
                        val old = result
                        result = copyWithConfig(result, config2!!, false)
                        old.recycle()
                    }
                    // Rotation comes after conversion, so the returned bitmap is upright according
                    // to EXIF; null is returned when decoding fails.
                    if (orientation != 0) {
                        result = rotateBitmap(result, orientation)
                    }
                }
            } catch (ex: IOException) {
            }

            return result
        }

        /**
         * 返回一个最大边为指定长度的解码位图
         */
        fun decodeSampled(fileInput: ByteArray, maxSize: Int): Bitmap? {
            var result: Bitmap? = null
            val exif = readExif(fileInput)
            val orientation = exif?.rotation ?: 0
            val options = BitmapFactory.Options()

            //正式解码之前先解码位图边界
            decodeBounds(fileInput, options)

            //设置采样大小，壓縮影像
            try {
                var inputStream: InputStream? = null

                inputStream = ByteArrayInputStream(fileInput)
                // The bounds pass left inJustDecodeBounds true; it must be cleared here or no
                // pixels would be decoded.
                options.inJustDecodeBounds = false
                options.inSampleSize = 1

                //寻找基于maxSize的采样值
                if (maxSize > 0) {
                    // Each halving doubles the sample size until both bounds fit: 4000x3000 with
                    // maxSize 1000 goes to 2000x1500 (size 2), then 1000x750 (size 4).
                    while (options.outWidth > maxSize || options.outHeight > maxSize) {
                        options.outWidth = options.outWidth / 2
                        options.outHeight = options.outHeight / 2
                        options.inSampleSize *= 2
                    }
                }
                // The sample is then halved, so that example decodes at size 2, about 2000x1500,
                // and scaleBitmap does the final filtered reduction to 1000x750; a sample of 1
                // stays 1.
                options.inSampleSize = Math.max(1, options.inSampleSize / 2)

                result = BitmapFactory.decodeStream(inputStream, null, options)
                if (result != null) {
                    // 将图像格式调整成指定格式
                    val config1 = result.config
                    val config2 = options.inPreferredConfig
                    if (config1 != config2) {
                        val old = result
                        result = copyWithConfig(result, config2!!, false)
                        old.recycle()
                    }

                    //缩放并将图像旋转为正确的角度
                    // A maxSize of 0 or less sets no limit, so the longer side is kept.
                    val smallSide = if (maxSize > 0) maxSize else Math.max(result.width, result.height)
                    // Scaling happens before rotation, so maxSize bounds the unrotated sides, and
                    // rotation only swaps them.
                    result = scaleBitmap(result, smallSide, result.width.toFloat() / result.height, true)
                    if (orientation != 0) {
                        result = rotateBitmap(result, orientation)
                    }
                }
            } catch (ex: IOException) {
            }

            return result
        }

    }
}
