/*
 * Bridges a Flutter method channel to Android bitmap work: decoding image bytes, re-encoding them
 * as JPEG, scaling them to a requested size and reporting their color space. onMethodCall runs
 * dispatchMethod on the IO dispatcher, then replies to Dart from the main-thread scope. Every
 * operation reads its inputs by position from a list argument, so Dart callers must keep the
 * argument order each method expects.
 */
package app.plugin

import aicolor.plugin.MiscUtils
import aicolor.plugin.ResultStatus
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图像转化类插件
 * */
class ImageConvertPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Set only while attached to an engine; null before attach and after detach.
     */
    private var channel: MethodChannel? = null

    /**
     * A returned value is wrapped as Success and an unknown method name becomes NonImplement. Any
     * Throwable, including a failed argument cast, is logged and returned as Error.
     */
    private fun dispatchMethod(call: MethodCall): Pair<ResultStatus, Any?> {
        try {
            return when (call.method) {
                "convertToRGBImage" -> ResultStatus.Success to convertToJpeg(call)
                "resizeImage" -> ResultStatus.Success to resizeImage(call)
                "getColorSpace" -> ResultStatus.Success to getColorSpaceName(call)
                "resizeAndGetFile" -> ResultStatus.Success to resizeAndSaveFile(call)
                else -> {
                    ResultStatus.NonImplement to null
                }
            }
        } catch (t: Throwable) {
            Logger.e(TAG, "dispatchMethod failed", t)
            return ResultStatus.Error to t
        }
    }

    /**
     * 获取图片的色彩空间
     * */
    fun getColorSpaceName(call: MethodCall): String? {
        // The encoded image bytes must be the first list element; any other shape throws, which
        // dispatchMethod turns into Error.
        val imageData = call.arguments<List<*>>()!![0] as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        val id = bitmap.colorSpace?.id
        // The bitmap's color space id is compared with the named enum ordinals. sRGB and Display
        // P3 get fixed labels, any other space returns its own name, and a bitmap with no color
        // space yields null.
        val srgbColorSpace = ColorSpace.Named.SRGB.ordinal
        val displayP3ColorSpace = ColorSpace.Named.DISPLAY_P3.ordinal
        return when (id) {
            srgbColorSpace -> "SRGB"
            displayP3ColorSpace -> "DisplayP3"
            else -> bitmap.colorSpace?.name
        }
    }

    /**
     * 将图片转化为 jpeg rgb 色彩空间的格式
     * */
    fun convertToJpeg(call: MethodCall): ByteArray {
        val imageData = call.arguments<List<*>>()!![0] as ByteArray
        // The decoder is asked for sRGB output, so the JPEG is written in that space whatever the
        // source profile.
        val option = BitmapFactory.Options().apply { inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB) }
        val byteArrayOutputStream = ByteArrayOutputStream()
        val bitmap = MiscUtils.loadImage(imageData, option)
        // If loading yields null, nothing is written and the method returns an empty array rather
        // than null.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
        val toByteArray = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return toByteArray
    }

    /**
     * 按照指定宽高压缩文件
     * */
    fun resizeAndSaveFile(call: MethodCall): String? {
        val arguments = call.arguments<List<*>>()
        val source = arguments!![0] as? String
        val dest = arguments[1] as? String
        // Arguments are source path, destination path, width, height and quality. A missing or
        // non-Int size becomes 0 and is rejected below, while quality defaults to 95.
        val width = arguments[2] as? Int ?: 0
        val height = arguments[3] as? Int ?: 0
        val quality = arguments[4] as? Int ?: 95
        if (source == null) {
            Logger.w(TAG, "Invalid sourcePath!")
            return null
        } else {
            // The source file is read before the size check; use closes the stream on every return
            // path.
            FileInputStream(File(source)).use { file ->
                val byteArray = file.readBytes()
                if (width <= 0 || height <= 0) {
                    Logger.w(TAG, "Invalid width/height!")
                    return null
                }
                val option = BitmapFactory.Options()
                val bitmap = MiscUtils.loadImage(byteArray, option) ?: return null
                val newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)

                // A null or unwritable dest makes FileOutputStream throw, which surfaces as Error;
                // an existing file is truncated.
                FileOutputStream(dest).use { fos ->
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                }
                // Recycling comes after compress, because compress still reads newBitmap's pixels.
                bitmap.recycle()
                newBitmap.recycle()
                return dest
            }
        }
    }

    /**
     * 按照指定宽高压缩图片
     * */
    fun resizeImage(call: MethodCall): ByteArray? {
        val arguments = call.arguments<List<*>>()
        val imageData = arguments!![0] as? ByteArray
        if (imageData == null) {
            Logger.w(TAG, "Invalid imageData!")
            return null
        }
        // Same layout without the paths, so [bytes, 0, 600, 80] returns null because width is 0.
        val width = arguments[1] as? Int ?: 0
        val height = arguments[2] as? Int ?: 0
        val quality = arguments[3] as? Int ?: 95
        if (width <= 0 || height <= 0) {
            Logger.w(TAG, "Invalid width/height!")
            return null
        }
        val option = BitmapFactory.Options().apply { inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB) }
        val bitmap = MiscUtils.loadImage(imageData, option) ?: return null
        val newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val byteArrayOutputStream = ByteArrayOutputStream()
        newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
        bitmap.recycle()
        newBitmap.recycle()
        return byteArrayOutputStream.toByteArray()
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        // The Dart side must use this exact channel name.
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/image_convert_utils")
        channel!!.setMethodCallHandler(this)
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onDetachedFromEngine")
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG, "onMethodCall ${call.method} ${call.arguments}")
        // Decoding large images off the main thread keeps it responsive; the reply is sent back on
        // Dispatchers.Main.
        scope.launch {
            val resultPair = withContext(ioDispatcher) { dispatchMethod(call) }
            when (resultPair.first) {
                ResultStatus.Success -> result.success(resultPair.second)
                ResultStatus.NonImplement -> result.notImplemented()
                // Dart receives the throwable's toString as the error code, with no message or
                // details.
                ResultStatus.Error -> result.error(resultPair.second.toString(), null, null)
            }
        }
    }

    companion object {
        private const val TAG = "ImageConvertPlugin"
        /**
         * The scope is shared by every plugin instance and is not tied to attach or detach.
         */
        private val scope = CoroutineScope(Dispatchers.Main + Job())
        private val ioDispatcher = Dispatchers.IO
    }
}
