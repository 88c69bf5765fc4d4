/*
 * Exposes a Flutter method channel that, for an image on disk, decides whether automatic tone
 * correction is needed, and can also write an auto-toned copy of that image. Each call is launched
 * on a coroutine scope, does its work on a single worker thread, and has its status mapped to a
 * success, not-implemented or error reply. Both image paths first load the source through
 * MiscUtils.loadImageToLimit. Prediction runs a LightingClassifier on a model file that is copied
 * from assets into app storage the first time it is missing. Export runs AdjustRetouchController's
 * detect, apply and update steps and saves the result. The channel exists only between attach and
 * detach.
 */
package aicolor.plugin

import android.graphics.Bitmap
import app.plugin.MiscUtilsPlugin
import app.retouch.AdjustRetouchController
import com.torletro.clgpuimage.fxlib.LightingClassifier
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.pf.common.utility.AssetStreams
import com.pf.common.utility.Bitmaps as BitmapUtils
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Logger
import base.AppContextHolder
import app.concurrent.ThreadFactories
import imaging.PixelFormat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LightingAutoTunePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine, so it is null while no engine
     * is attached.
     */
    private var channel: MethodChannel? = null

    // Single worker thread that may time out when idle.
    private val dispatcher: CoroutineDispatcher = ScheduledThreadPoolExecutor(
        1, ThreadFactories.newNamed("LightingAutoTuneServicePlugin_Executor")
    ).apply {
        // The keep-alive must be positive before allowCoreThreadTimeOut(true) is called, or
        // ThreadPoolExecutor throws IllegalArgumentException. With both set, the only thread exits
        // after 30 idle seconds and is recreated for the next call.
        setKeepAliveTime(30L, TimeUnit.SECONDS)
        maximumPoolSize = 1
        allowCoreThreadTimeOut(true)
    }.asCoroutineDispatcher()

    /**
     * Coroutines started here are not tied to any single call; they start on the main thread, so
     * replies are sent from there, and the heavy work itself is moved onto the one-thread
     * dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("LightingAutoTuneServicePlugin", "onAttachedToEngine")
        channel = MethodChannel(
            binding.binaryMessenger,
            "plugins.yce/lightingAutoTuneService"
        )
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("LightingAutoTuneServicePlugin", "onDetachedFromEngine")
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Logger.debug("LightingAutoTuneServicePlugin", "[onMethodCall] ${call.method}")
        // Because the dispatcher has one thread, calls are serialized: a second call waits until
        // the first finishes.
        scope.launch {
            val resultPair: Pair<ResultStatus, Any?> = withContext(dispatcher) {
                dispatchMethod(call)
            }
            when (resultPair.first) {
                ResultStatus.Success -> result.success(resultPair.second)
                ResultStatus.NonImplement -> result.notImplemented()
                // For errors, the Throwable's toString() becomes the error code, with no message
                // or details.
                ResultStatus.Error -> result.error(resultPair.second.toString(), null, null)
            }
        }
    }

    /**
     * Creates filesDir/model if needed and copies the bundled asset onto the target file without
     * checking whether it exists. Callers check for the file first, so the copy runs only while
     * the file is missing; a copy that fails midway is deleted, so the next call copies again.
     */
    private fun extractModel() {
        val modelFile =
            File(AppContextHolder.getAppContext().filesDir, "model/$MODEL_FILE")
        val modelDir = File(modelFile.parent)
        modelDir.mkdirs()
        try {
            FileUtils.copyStream(
                AssetStreams.openAsset("$ASSET_PATH$MODEL_FILE"),
                FileOutputStream(modelFile),
                true
            )
        } catch (t: Throwable) {
            modelFile.delete()
            throw t
        }
    }

    private fun dispatchMethod(call: MethodCall): Pair<ResultStatus, Any?> {
        // Any Throwable from a handler, such as a bad cast or a missing argument, becomes an Error
        // reply instead of escaping the coroutine. Unknown method names get NonImplement.
        return try {
            when (call.method) {
                "prediction" -> Pair(ResultStatus.Success, isNeedUsingAutoTone(call))

                "exportAutoToneImage" -> Pair(ResultStatus.Success, exportAutoToneImage(call))

                "preloadModels" -> Pair(ResultStatus.Success, ensureModel())

                else -> Pair(ResultStatus.NonImplement, null)
            }
        } catch (t: Throwable) {
            Logger.error("LightingAutoTuneServicePlugin", "dispatchMethod failed", t)
            Pair(ResultStatus.Error, t.toString())
        }
    }

    /**
     * Returns true when the model file already exists or was extracted, and false if extraction
     * threw. The Success reply carries this boolean.
     */
    private fun ensureModel(): Boolean {
        try {
            val modelFile =
                File(AppContextHolder.getAppContext().filesDir, "model/$MODEL_FILE")
            if (!modelFile.exists()) {
                extractModel()
            }
            return true
        } catch (ignore: Throwable) {
            return false
        }
    }

    /**
     * Arguments are a list of source root, file name, absolute target path and an Int pixel limit.
     * Returns false when the path cannot be resolved or the image cannot be loaded; any other
     * failure propagates to dispatchMethod as an Error.
     */
    fun exportAutoToneImage(call: MethodCall): Boolean? {
        var limitedImage: LimitedImage? = null
        var applyResultBitmap: Bitmap? = null
        var actualResultBitmap: Bitmap? = null
        var cResultBuffer: CImageBuffer? = null
        var cReadResultBufferSucceeded = false
        val retouchController = AdjustRetouchController()
        try {
            // A null argument list throws here and so reaches the caller as an Error.
            val args: List<*> = call.arguments<List<*>>()!!
            val sourceRootPath = args[0] as String
            val sourceFileName = args[1] as String
            val targetAbsPath = args[2] as String
            val pixelLimit = args[3] as Int
            val sourceAbsPath =
                MiscUtilsPlugin.resolvePath(sourceRootPath, sourceFileName) ?: return false

            val buffer = File(sourceAbsPath).readBytes()
            limitedImage = MiscUtils.loadImageToLimit(buffer, pixelLimit) ?: return false

            // Tone parameters are detected on the downscaled bitmap, loaded into the controller,
            // and then applied to that same bitmap to produce a new result.
            val autoToneParam = retouchController.detectAutoTone(limitedImage.bitmap)
            retouchController.applyToneParam(autoToneParam)
            applyResultBitmap = retouchController.updateRetouch(limitedImage.bitmap)

            cResultBuffer = CImageBuffer(PixelFormat.Format32bppRGBA)
            cResultBuffer.attachAndroidBitmap(applyResultBitmap)
            // Set only after attachBitmap returns, so the finally block detaches only a bitmap
            // that was actually attached.
            cReadResultBufferSucceeded = true

            cResultBuffer.setPixelFormat(PixelFormat.Format32bppRGBA)
            // Scale the result back to the original image size.
            actualResultBitmap = Bitmap.createScaledBitmap(
                applyResultBitmap,
                limitedImage.resizedWidth,
                limitedImage.resizedHeight,
                true
            )
            // The scaled result is written at quality 95.
            MiscUtils.saveBitmap(actualResultBitmap, targetAbsPath, 95)
            return true
        } finally {
            // Cleanup runs on every exit, including the early false returns. The buffer is
            // detached before it is destroyed, every bitmap created here is recycled, and the
            // controller is released.
            if (cReadResultBufferSucceeded) {
                cResultBuffer?.detachAndroidBitmap()
            }
            cResultBuffer?.destroy()
            limitedImage?.bitmap?.let { BitmapUtils.recycle(it) }
            applyResultBitmap?.let { BitmapUtils.recycle(it) }
            actualResultBitmap?.let { BitmapUtils.recycle(it) }
            retouchController.release()
        }
    }

    /**
     * Arguments are a root path and a file path. Every failure, from missing arguments to
     * classifier errors, yields false rather than an Error reply, so a false reply covers both
     * "not needed" and "could not decide".
     */
    fun isNeedUsingAutoTone(call: MethodCall): Boolean? {
        try {
            val args: List<*>? = call.arguments<List<*>>()
            if (args == null || args.isEmpty()) {
                Logger.warn("LightingAutoTuneServicePlugin", "Invalid args!")
                // A one-element list passes this check but then fails at args[1]; the outer catch
                // turns that into false as well.
                return false
            }
            val rootPath: String = args[0] as String
            val filePath: String = args[1] as String

            val originPath =
                MiscUtilsPlugin.resolvePath(rootPath, filePath) ?: return false
            val imageBytes = File(originPath).readBytes()
            // The input is capped at PIXEL_LIMIT (1024) before classification.
            val limitedImage = MiscUtils.loadImageToLimit(imageBytes, PIXEL_LIMIT) ?: return false

            val modelFile =
                File(AppContextHolder.getAppContext().filesDir, "model/$MODEL_FILE")
            val modelDir =
                File(AppContextHolder.getAppContext().filesDir, "model/")

            if (!modelFile.exists()) {
                extractModel()
            }

            var sourceBitmap: Bitmap? = null
            var lightingClassifier: LightingClassifier? = null
            try {
                val originImage = limitedImage.bitmap
                sourceBitmap = originImage
                lightingClassifier = LightingClassifier()
                // The classifier receives the model directory with a trailing separator, not the
                // file path. setModelPath, setSourceImage and initModel are called in that order
                // before classify.
                lightingClassifier.setModelPath(modelDir.absolutePath + File.separator)
                lightingClassifier.setSourceImage(originImage)
                lightingClassifier.initModel()
                return !lightingClassifier.classify().isNormal()
            } catch (e: Exception) {
                Logger.error("LightingAutoTuneServicePlugin", "isNeedUsingAutoTone error", e)
                return false
            } finally {
                lightingClassifier?.release()
                // sourceBitmap is the loaded limited bitmap, so it is recycled once the classifier
                // has been released.
                sourceBitmap?.recycle()
            }
        } catch (t: Throwable) {
            return false
        }
    }

    companion object {
        /**
         * Pixel cap passed to MiscUtils.loadImageToLimit for prediction; export takes its cap from
         * the caller instead.
         */
        private const val PIXEL_LIMIT = 1024

        private const val MODEL_FILE = "lighting_cls_v7.2.1r8_1024.tflite"
        /**
         * URI prefix used to open the bundled model; the copy lands under filesDir/model with the
         * same file name.
         */
        private const val ASSET_PATH = "assets://model/"
    }
}
