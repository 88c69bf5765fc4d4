/*
 * Serves background-removal masks and device info to Flutter over the
 * plugins.yce/backgroundRemovalService channel. onMethodCall dispatches by name, and changeMask,
 * getRecentMask and, on success, getBackgroundRemovalMask each replace the shared maskBitmap.
 * apply returns that latest mask as PNG bytes. getBackgroundRemovalMask runs removeBackground on
 * an RxJava IO thread, then switches back to the main thread before onMaskReady stores the mask
 * and answers. Invalid arguments are answered with null instead of a channel error.
 */
package app.makeup.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Bitmap.Config
import android.graphics.BitmapFactory
import app.device.DeviceUtils
import app.system.CpuInfo
import com.pf.common.utility.Logger
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Bitmaps
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream

class BackgroundRemovalServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "BackgroundRemovalServicePlugin"
    }

    private var channel: MethodChannel? = null
    private var context: Context? = null

    /**
     * Holds the latest mask from any of the three setters; it stays null until one of them
     * succeeds, so apply replies null before then.
     */
    private var maskBitmap: Bitmap? = null

    private fun apply(call: MethodCall, result: MethodChannel.Result) {
        if (maskBitmap == null) {
            result.success(null)
            return
        }
        val out = ByteArrayOutputStream()
        maskBitmap!!.compress(CompressFormat.PNG, 100, out)
        result.success(out.toByteArray())
    }

    private fun changeMask(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments<List<*>>()!!
        val maskData = arguments[0] as? ByteArray
        if (maskData == null) {
            Logger.warn(TAG, "Invalid parameter!")
            result.success(null)
            return
        }
        // Unlike getRecentMask, this only stores the mask and replies true; the bytes can be read
        // back later through apply.
        maskBitmap = BitmapFactory.decodeByteArray(maskData, 0, maskData.size)
        val width: Int = maskBitmap!!.width
        val height: Int = maskBitmap!!.height
        val config: Config = maskBitmap!!.config!!
        Logger.debug(TAG, "[changeMask] " + width + "x" + height + " " + config.name)
        result.success(true)
    }


    private fun getBackgroundRemovalMask(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments<List<*>>()!!
        val imageData = arguments[0] as? ByteArray
        val dstWidth = arguments[1] as? Int
        val dstHeight = arguments[2] as? Int
        val modelPath = arguments[3] as? String
        // Arguments are positional: image bytes, target width, target height, model path, edge-fix
        // flag; modelPath may be null and is passed to the engine as it is.
        val fNeedFixEdge = arguments[4] as? Boolean

        if (imageData == null || dstWidth == null || dstHeight == null || fNeedFixEdge == null) {
            Logger.warn(TAG, "Invalid parameter!")
            result.success(null)
            return
        }

        // removeBackground runs on the IO scheduler, so decoding and detection stay off the main
        // thread; observeOn brings the outcome back to the main thread, where either onMaskReady
        // or onMaskError answers the Result once.
        Single.fromCallable {
            removeBackground(
                imageData,
                modelPath,
                fNeedFixEdge,
                dstWidth,
                dstHeight
            )
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap -> onMaskReady(result, bitmap) }) { throwable ->
                onMaskError(
                    result,
                    throwable
                )
            }
    }

    private fun removeBackground(
        imageData: ByteArray,
        modelPath: String?,
        fNeedFixEdge: Boolean,
        dstWidth: Int,
        dstHeight: Int
    ): Bitmap {
        val option = BitmapFactory.Options()
        ImageUtils.decodeBounds(imageData, option)

        val bitmap = ImageUtils.decodeSampled(imageData, 800)

        val maskBitmap = EffectEngine.INSTANCE.engine.detectSalientObject(modelPath, bitmap, fNeedFixEdge)

        // The engine's mask is copied to ARGB_8888 through ImageBufferWrapper into a new bitmap of
        // the same size, then scaled with filtering to dstWidth by dstHeight; for example, a
        // 600x800 mask with 1200x1600 requested is enlarged twofold.
        val srcBufferWrapper = ImageBufferWrapper(maskBitmap.copy(Config.ARGB_8888, false))
        val bitmap1 = Bitmaps.createValidBitmap(maskBitmap.width, maskBitmap.height, Config.ARGB_8888)
        srcBufferWrapper.copyTo(bitmap1)

        val result = Bitmap.createScaledBitmap(bitmap1, dstWidth, dstHeight, true)

        // Every intermediate is recycled or released once the scaled copy exists, and only result
        // goes on to onMaskReady.
        bitmap?.recycle()
        maskBitmap.recycle()
        srcBufferWrapper.release()
        bitmap1.recycle()

        return result
    }

    private fun onMaskReady(result: MethodChannel.Result, maskBitmap: Bitmap) {
        this.maskBitmap = maskBitmap
        val out = ByteArrayOutputStream()
        this.maskBitmap!!.compress(CompressFormat.PNG, 100, out)
        result.success(out.toByteArray())

    }

    /**
     * Errors are answered with null, the same as invalid input, so the Flutter side gets no error
     * detail.
     */
    private fun onMaskError(result: MethodChannel.Result, throwable: Throwable?) {
        result.success(null)
    }

    private fun getRecentMask(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments<List<*>>()!!
        val maskData = arguments[0] as? ByteArray
        val featherStrength = arguments[1] as? Int
        if (maskData == null) {
            Logger.warn(TAG, "Invalid parameter!")
            result.success(null)
            return
        }
        if (featherStrength != null) {
            // TODO: implement feather effect
            Logger.debug(TAG, "Feather strength:$featherStrength, effect is not implemented")
        }
        // Decodes the mask the same way changeMask does, but also sends the stored mask back as
        // PNG bytes.
        maskBitmap = BitmapFactory.decodeByteArray(maskData, 0, maskData.size)
        val width: Int = maskBitmap!!.width
        val height: Int = maskBitmap!!.height
        val config: Config = maskBitmap!!.config!!
        Logger.debug(TAG, "[getRecentMask] " + width + "x" + height + " " + config.name)
        val out = ByteArrayOutputStream()
        maskBitmap!!.compress(CompressFormat.PNG, 100, out)
        result.success(out.toByteArray())
    }


    private fun getSystemInfo(result: MethodChannel.Result) {
        var ram: Number = 0
        try {
            // A failure or a null leaves ram at 0, which is reported as 0 MB; otherwise the
            // integer division below truncates, so 3,900,000 kB becomes 3808.
            ram = DeviceUtils.getTotalMemory() ?: 0
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // kB to MB: 1,048,576 kB gives 1024.
        ram = ram.toInt() / 1024

        var maxFreq: Long = 0
        try {
            // Any failure from CpuInfo leaves maxFreq at 0, so the reply map always carries both
            // keys.
            maxFreq = CpuInfo().maxFrequency()
        } catch (throwable: Throwable) {
            // ignore
        }

        val info: MutableMap<String, Number?> = HashMap()
        info["ram"] = ram.toInt() // RAM in MB
        info["maxFreq"] = maxFreq // CPU max frequency
        result.success(info)
        return
    }

    @Override
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/backgroundRemovalService")
        channel!!.setMethodCallHandler(this)
    }

    @Override
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onDetachedFromEngine")
        context = null
        // Clearing the handler stops calls from this engine from reaching the plugin after it
        // detaches.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    @Override
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug(TAG, "${call.method}")
        // Unlisted names get notImplemented, which the Dart caller sees as a
        // MissingPluginException.
        when (call.method) {
            "changeMask" -> changeMask(call, result)
            "getRecentMask" -> getRecentMask(call, result)
            "apply" -> apply(call, result)
            "getSystemInfo" -> getSystemInfo(result)
            "getBackgroundRemovalMask" -> getBackgroundRemovalMask(call, result)
            else -> result.notImplemented()
        }
    }
}
