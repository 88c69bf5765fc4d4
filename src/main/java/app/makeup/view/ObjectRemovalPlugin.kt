/*
 * Flutter method-channel plugin that removes an object from a photo using a mask and reports
 * progress to Dart. applyObjectRemoval checks the arguments, then runs runObjectRemoval on an
 * RxJava io thread and answers through onRemovalSuccess or onRemovalError on the main thread.
 * Progress values 10, 20, 30, 40, 90 and 100 are sent over the same channel as the work advances.
 * The volatile cancelled flag is shared by the worker and cancel: the worker checks it between
 * stages and gives up, and both completion callbacks reset it. getMaskRatio and getBWMask decode
 * one image and answer synchronously.
 */
package app.makeup.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Bitmaps
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import java.io.File
import base.AppContextHolder
import com.pf.common.utility.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ObjectRemovalPlugin :
    FlutterPlugin,
    MethodCallHandler {

    private var context: Context? = null
    /**
     * Set on attach and cleared on detach; progress calls use ?. so they are skipped once
     * detached.
     */
    private var channel: MethodChannel? = null

    @Volatile
    private var cancelled = false

    companion object {
        private const val tag = "ObjectRemovalServicePlugin"

        // Returns null as soon as the request has been cancelled.
        private fun runObjectRemoval(imageData: ByteArray, maskData: ByteArray, plugin: ObjectRemovalPlugin, modelPath: String): ByteArray? {
            // The mask is scaled to the photo's exact size with filtering, so both inputs to
            // removeObject match; e.g. a 512x512 mask for a 2048x1536 photo becomes 2048x1536.
            val options = BitmapFactory.Options()
            val bitmap = ImageUtils.decodeBitmap(imageData, options)!!
            val mask = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(maskData, 0, maskData.size),
                bitmap.width, bitmap.height, true)
            // Each checkpoint abandons the job by returning null; onRemovalSuccess then sends that
            // null to Dart without the final progress 100.
            if (plugin.cancelled) return null
            // Progress is posted through AppContextHolder rather than sent directly from this io
            // thread.
            AppContextHolder.post { reportProgress20(plugin) }
            // The mask is wrapped in an image buffer, converted in place by convertAlphaMask, then
            // copied into a new ARGB_4444 bitmap of the buffer's size.
            val buffer = ImageBufferWrapper(mask)
            buffer.imageBuffer.convertAlphaMask(1.0f, false, false, false)
            if (plugin.cancelled) return null
            AppContextHolder.post { reportProgress30(plugin) }
            val maskBitmap = Bitmaps.createValidBitmap(buffer.width.toInt(), buffer.height.toInt(), Bitmap.Config.ARGB_4444)
            buffer.copyToBitmap(maskBitmap)
            if (plugin.cancelled) return null
            AppContextHolder.post { reportProgress40(plugin) }
            // Uses the single CLIOFX held by EffectEngine; this is the long stage between progress
            // 40 and 90.
            val result = EffectEngine.INSTANCE.engine.removeObject(modelPath, bitmap, maskBitmap)
            if (plugin.cancelled) return null
            AppContextHolder.post { reportProgress90(plugin) }
            // The result goes out as JPEG at quality 90, and the intermediate buffer and bitmaps
            // are released after encoding.
            val resultStream = ByteArrayOutputStream()
            result.compress(Bitmap.CompressFormat.JPEG, 90, resultStream)
            buffer.release()
            bitmap.recycle()
            mask.recycle()
            maskBitmap.recycle()
            result.recycle()
            return resultStream.toByteArray()
        }

        private fun reportProgress20(plugin: ObjectRemovalPlugin) {
            plugin.channel?.invokeMethod("progress", 20)
        }

        private fun reportProgress30(plugin: ObjectRemovalPlugin) {
            plugin.channel?.invokeMethod("progress", 30)
        }

        private fun reportProgress40(plugin: ObjectRemovalPlugin) {
            plugin.channel?.invokeMethod("progress", 40)
        }

        private fun reportProgress90(plugin: ObjectRemovalPlugin) {
            plugin.channel?.invokeMethod("progress", 90)
        }

        /**
         * Skips progress 100 for a cancelled run, resets the flag for the next request and returns
         * resultData, which is null when cancelled.
         */
        private fun onRemovalSuccess(plugin: ObjectRemovalPlugin, result: Result, resultData: ByteArray?) {
            if (!plugin.cancelled) plugin.channel?.invokeMethod("progress", 100)
            plugin.cancelled = false
            result.success(resultData)
        }

        /**
         * A worker exception is not passed to Dart as an error: the flag is reset and the call
         * completes with a null success, like a cancelled run.
         */
        private fun onRemovalError(plugin: ObjectRemovalPlugin, result: Result, error: Throwable) {
            plugin.cancelled = false
            result.success(null)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(tag, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/objectRemovalService")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(tag, "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Logger.d(tag, call.method.toString())
        when (call.method) {
            "applyObjectRemoval" -> applyObjectRemoval(call, result)
            "getMaskRatio" -> getMaskRatio(call, result)
            "getBWMask" -> getBWMask(call, result)
            "cancel" -> cancel(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Only raises the flag and answers at once; the running job sees it at its next checkpoint,
     * and its own Result is later completed with null.
     */
    private fun cancel(result: Result) {
        cancelled = true
        result.success(null)
    }

    private fun applyObjectRemoval(call: MethodCall, result: Result) {
        cancelled = false
        var imageData: ByteArray? = null
        var maskData: ByteArray? = null
        var modelPath: String? = null
        try {
            channel?.invokeMethod("progress", 10)
            // Arguments are positional: image bytes, mask bytes, model path. A wrong type becomes
            // null through as?, while a short list or non-list payload throws and gets
            // result.error.
            val arguments = call.arguments<List<Any?>>()!!
            imageData = arguments[0] as? ByteArray
            maskData = arguments[1] as? ByteArray
            modelPath = arguments[2] as? String
        } catch (error: Throwable) {
            cancelled = false
            result.error("error", error.message, error)
            return
        }

        try {
            // A missing image or mask completes with null rather than an error, then still sends
            // progress 100.
            if (imageData == null || maskData == null) {
                Logger.w(tag, "Invalid image data!")
                result.success(null)
                channel?.invokeMethod("progress", 100)
                return
            }
            // A null modelPath makes the File constructor throw, which the outer catch reports
            // through result.error; past the exists check modelPath is non-null, so the !! below
            // holds.
            val modelFile = File(modelPath)
            if (!modelFile.exists()) {
                Logger.w(tag, "Invalid model file path: $modelPath")
                result.success(null)
                channel?.invokeMethod("progress", 100)
                return
            }

            val currentImageData = imageData
            val currentMaskData = maskData
            val currentModelPath = modelPath!!
            // Work runs on the io scheduler and both callbacks return on the main thread, where
            // Result and the channel are used.
            Single.fromCallable { runObjectRemoval(currentImageData, currentMaskData, this, currentModelPath) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { resultData -> onRemovalSuccess(this, result, resultData) },
                    { error -> onRemovalError(this, result, error) }
                )
        } catch (error: Throwable) {
            cancelled = false
            result.error("error", error.message, error)
        }
    }

    /**
     * Runs on the calling thread: decodes the first argument, takes the buffer's mask ratio,
     * releases the wrapper and bitmap, then returns the ratio.
     */
    private fun getMaskRatio(call: MethodCall, result: Result) {
        val arguments = call.arguments<List<Any?>>()!!
        val imageData = arguments[0] as? ByteArray
        if (imageData == null) {
            Logger.w("EffectServicePlugin", "Invalid imageData!")
            result.success(null)
            return
        }
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        val wrapper = ImageBufferWrapper(bitmap)
        val r = wrapper.imageBuffer.getMaskRatio()
        wrapper.release()
        bitmap.recycle()
        result.success(r)
    }

    /**
     * Runs on the calling thread and returns the buffer after convertAlphaMask as JPEG bytes at
     * quality 90, copied through an ARGB_8888 bitmap of the buffer's size.
     */
    private fun getBWMask(call: MethodCall, result: Result) {
        val arguments = call.arguments<List<Any?>>()!!
        val imageData = arguments[0] as? ByteArray
        if (imageData == null) {
            Logger.w("EffectServicePlugin", "Invalid imageData!")
            result.success(null)
            return
        }
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        val wrapper = ImageBufferWrapper(bitmap)
        wrapper.imageBuffer.convertAlphaMask(1.0f, false, false, false)
        val mask = Bitmaps.createValidBitmap(
            wrapper.width.toInt(),
            wrapper.height.toInt(),
            Bitmap.Config.ARGB_8888
        )
        wrapper.copyToBitmap(mask)
        val r = ByteArrayOutputStream()
        mask.compress(Bitmap.CompressFormat.JPEG, 90, r)
        bitmap.recycle()
        mask.recycle()
        wrapper.release()
        result.success(r.toByteArray())
    }
}
