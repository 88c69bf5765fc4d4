/*
 * Offers three image operations to Flutter over one channel: reporting a decoded image's color
 * space, resizing and re-encoding as JPEG, and decoding toward sRGB and then re-encoding as JPEG.
 * Each call passes its arguments as a positional list whose first item is the encoded image bytes.
 * getColorSpace and resizeImage run on the calling thread. convertToRGBImage decodes and
 * compresses on the RxJava io scheduler and replies on the Android main thread.
 */
package plugins

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import app.makeup.view.ImageUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import com.pf.common.utility.Logger

class ImageConvertPlugin : FlutterPlugin,
    MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/image_convert_utils")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getColorSpace" -> {
                val imageData = (call.arguments as List<Any>)[0] as ByteArray
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                val colorSpaceId = bitmap.colorSpace?.id;
                // The color space id is compared with the ordinals of the SRGB and DISPLAY_P3
                // named entries to pick a short label. Any other space is returned by its name,
                // and a bitmap without a color space yields null.
                if (colorSpaceId == ColorSpace.Named.SRGB.ordinal) {
                    result.success("SRGB")
                } else if (colorSpaceId == ColorSpace.Named.DISPLAY_P3.ordinal) {
                    result.success("DisplayP3")
                } else {
                    result.success(bitmap.colorSpace?.name)
                }
            }
            "resizeImage" -> resizeImage(call, result)
            "convertToRGBImage" -> {
                val imageData  = (call.arguments as List<Any>)[0] as ByteArray
                val options = BitmapFactory.Options().apply {
                    // These options request sRGB as the preferred color space and are handed to
                    // ImageUtils.decodeBitmap; the decoded bitmap is then re-encoded as JPEG at
                    // quality 90.
                    inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                }
                val os = ByteArrayOutputStream()
                Single.fromCallable {
                    val bitmap = ImageUtils.decodeBitmap(imageData, options)
                    // Convert bitmap to byte data
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, os)
                    // If decoding returns null, nothing is written to the stream and the reply is
                    // an empty byte array rather than null.
                    os.toByteArray()
                }.subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()
                ).doFinally {
                    os.close()
                }.subscribe { it ->
                    result.success(it)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun resizeImage(call: MethodCall, result: Result) {
        val args = call.arguments<List<Any>>()!!
        val imageData = args[0] as? ByteArray
        if (imageData == null) {
            Logger.warn(TAG, "Invalid imageData!")
            result.success(null)
            return
        }
        // Arguments are positional: index 1 is width, 2 is height and 3 is JPEG quality. A non-Int
        // value falls back to 0 for the sizes and to 95 for quality.
        var width = 0
        if (args[1] is Int) {
            width = args[1] as Int
        }
        var height = 0
        if (args[2] is Int) {
            height = args[2] as Int
        }
        var quality = 95
        if (args[3] is Int) {
            quality = args[3] as Int
        }

        // A zero or negative size, whether sent or defaulted, replies null; for example, a null at
        // index 1 leaves width at 0 and ends the call here.
        if (width <= 0 || height <= 0) {
            Logger.warn(TAG, "Invalid width/height!")
            result.success(null)
            return
        }
        val options = BitmapFactory.Options()
        val originBitmap = ImageUtils.decodeBitmap(imageData, options) ?: run {
            result.success(null)
            return
        }
        val scaleBitmap = Bitmap.createScaledBitmap(originBitmap, width, height, true)
        val os = ByteArrayOutputStream()
        scaleBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)
        // Both bitmaps are recycled only after compress has written the scaled pixels into the
        // stream.
        originBitmap.recycle()
        scaleBitmap.recycle()
        result.success(os.toByteArray())
    }

    companion object {
        const val TAG: String = "ImageConvertPlugin"
    }
}
