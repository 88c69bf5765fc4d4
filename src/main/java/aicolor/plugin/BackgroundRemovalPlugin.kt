/*
 * Serves background-removal masks to Flutter over a method channel, keeping the latest mask in one
 * shared bitmap field. "getBackgroundRemovalMask" generates a mask from image bytes on the RxJava
 * IO scheduler and replies on the main thread. "changeMask" and "getRecentMask" replace the stored
 * mask with caller-supplied bytes. "apply" returns whatever mask is stored, encoded as PNG, or
 * null if none has been set yet. "getSystemInfo" reports RAM in megabytes and the CPU's maximum
 * frequency, with 0 for anything that cannot be read.
 */
package aicolor.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Bitmaps
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import app.device.DeviceUtils
import app.makeup.view.EffectEngine
import app.system.CpuInfo

class BackgroundRemovalPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null
    private var channel: MethodChannel? = null
    /**
     * The most recent mask. It is replaced by every successful generate, change or recent call,
     * and read by "apply".
     */
    private var maskBitmap: Bitmap? = null
    companion object{
        private const val TAG = "BackgroundRemovalServicePlugin"
        private const val PLUGINS_BACKGROUND_REMOVAL_SERVICE = "plugins.yce/backgroundRemovalService"
        /**
         * Passes 800 as the limit to loadImageToLimit, builds the mask from that image, and copies
         * it through an ImageBufferWrapper into a new ARGB_8888 bitmap. It then scales that bitmap
         * to the requested width and height with filtering. Every intermediate bitmap and the
         * wrapper is released, and only the scaled bitmap is returned.
         */
        private fun processMask(imageByte: ByteArray, mode: String?, reversal: Boolean, width: Int, height: Int): Bitmap {
            val imageBitmap =
                ImageCodec.loadImageToLimit(imageByte, 800)
            val originBitmap = imageBitmap!!.bitmap
            val maskBitmap = EffectEngine.INSTANCE.engine.detectSalientObject(mode, originBitmap, reversal)
            val process = ImageBufferWrapper(maskBitmap.copy(Bitmap.Config.ARGB_8888, false))
            val b = Bitmaps.createValidBitmap(maskBitmap.width, maskBitmap.height, Bitmap.Config.ARGB_8888)
            process.copyTo(b)
            val scaledBitmap = Bitmap.createScaledBitmap(b, width, height, true)
            originBitmap.recycle()
            maskBitmap.recycle()
            process.release()
            b.recycle()
            return scaledBitmap
        }

        /**
         * Stores the bitmap before encoding it, so a later "apply" returns this same mask.
         */
        private fun sendMaskResult(plugin: BackgroundRemovalPlugin, result: MethodChannel.Result, bitmap: Bitmap) {
            plugin.maskBitmap = bitmap
            val s = ByteArrayOutputStream()
            plugin.maskBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, s)
            result.success(s.toByteArray())
        }

        /**
         * The throwable is not used. The caller gets null, the same reply as for invalid
         * arguments.
         */
        private fun replyError(result: MethodChannel.Result, e: Throwable) {
            result.success(null)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug(TAG, "[onMethodCall] " + call.method)
        when (call.method) {
            "changeMask" -> changeMask(call, result)
            "getRecentMask" -> getRecentMask(call, result)
            "getBackgroundRemovalMask" ->
                getBackgroundRemovalMask(call, result)

            "apply" -> getFinalMask(call, result)
            "getSystemInfo" -> getSystemInfo(result)
            else -> result.notImplemented()
        }
    }

    private fun getFinalMask(call: MethodCall, result: MethodChannel.Result) {
        if (maskBitmap == null){
            result.success(null)
            return
        }

        val s = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        maskBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, s)
        result.success(s.toByteArray())
    }

    private fun changeMask(call: MethodCall, result: MethodChannel.Result) {
        // Expects a list whose first element is the encoded mask bytes. Any other first element,
        // or bytes that are no image, is answered with null and leaves the stored mask unchanged.
        val imgByte = call.arguments<List<Any>>()!![0]
        val mask = if (imgByte is ByteArray) BitmapFactory.decodeByteArray(imgByte, 0, imgByte.size) else null
        if (mask == null) {
            Logger.warn(TAG, "Invalid parameter!")
            result.success(null)
            return
        }
        maskBitmap = mask
        Logger.debug(TAG, "[changeMask] " + maskBitmap!!.width + "x" + maskBitmap!!.height + " " + maskBitmap!!.config?.name)
        result.success(true)
    }

    /**
     * Get subject mask.
     *
     * @param call MethodCall
     * @param result MethodChannel.Result
     */
    private fun getBackgroundRemovalMask(call: MethodCall, result: MethodChannel.Result){
        // Positional arguments are image bytes, width, height, mode and reversal. Mode may be
        // null, and the other four must be present with the right types.
        val params = call.arguments<List<Any?>>()!!
        val imageByte = params[0] as? ByteArray
        val width = params[1] as? Int
        val height = params[2] as? Int
        val mode = params[3] as? String
        val reversal = params[4] as? Boolean
        if (imageByte == null || width == null || height == null || reversal == null) {
            Logger.warn(TAG, "Invalid parameter!")
            result.success(null)
            return
        }
        // Mask generation runs on the IO scheduler. The reply is delivered on the main thread,
        // where Flutter expects results to be sent.
        Single.fromCallable {
            processMask(imageByte, mode, reversal, width, height)
        }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap -> sendMaskResult(this, result, bitmap) },
                { e -> replyError(result, e) })
    }

    /**
     * Get recent mask.
     *
     * @param call MethodCall
     * @param result MethodChannel.Result
     */
    private fun getRecentMask(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments<List<Any?>>()!!
        val imageByte = params[0] as? ByteArray
        // Optional. When present it is only logged and does not change the mask.
        val featherStrength = params[1] as? Int
        // Bytes that are no image are answered with null, as missing bytes are.
        val mask = imageByte?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (mask == null) {
            Logger.warn(TAG, "Invalid parameter!")
            result.success(null)
            return
        }
        featherStrength?.let {
            Logger.debug(TAG, "Feather strength:$it, effect is not implemented")
        }
        // The supplied bytes become the stored mask and are sent back re-encoded as PNG.
        maskBitmap = mask
        Logger.debug(TAG, "[getRecentMask] " + maskBitmap!!.width + "x" + maskBitmap!!.height + " " + maskBitmap!!.config?.name)
        val s = ByteArrayOutputStream()
        maskBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, s)
        result.success(s.toByteArray())
    }

    private fun getSystemInfo(result: MethodChannel.Result) {
        // A null reading or an exception both give 0. The figure is in kB, so 1,048,576 kB are
        // reported below as 1024 megabytes.
        val ram: Int = try {
            val kiloBytes = DeviceUtils.getTotalMemory()
            kiloBytes ?: 0
        } catch (e: Exception) {
            Logger.logError(e)
            0
        }
        val maxFreq: Long = try {
            val cpuInfo = CpuInfo()
            // Any throwable while reading the CPU frequency gives 0.
            cpuInfo.maxFrequency()
        } catch (ignored: Throwable) {
            0L
        }
        val map = mapOf(
            Pair("ram", ram / 1024),
            Pair("maxFreq", maxFreq)
        )
        result.success(map)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onAttachedToEngine")
        // The application context is kept until the plugin is detached.
        context = binding.applicationContext
        channel =
            MethodChannel(binding.binaryMessenger, PLUGINS_BACKGROUND_REMOVAL_SERVICE)
                .also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onDetachedFromEngine")
        context = null
        // Clearing the handler stops calls from reaching this instance once it is detached.
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
