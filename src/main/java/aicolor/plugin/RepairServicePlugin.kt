/*
 * Answers two Flutter channel calls that score a photo or a list of video frames and reply with
 * repair suggestions as a map. Each call starts on a shared main-thread scope and reads the
 * TensorFlow Lite library path. It then runs the chosen prediction on a single-thread executor, so
 * predictions run one at a time and the cached predictor is touched only from that thread. Video
 * prediction needs the application context, so it works only between attach and detach.
 */
package aicolor.plugin

import android.content.Context
import android.graphics.BitmapFactory
import app.concurrent.ThreadFactories
import app.plugin.MiscUtilsPlugin
import app.repair.RepairPredictor
import com.torletro.clgpuimage.fxlib.VideoClassifier
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RepairServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null

    private var appContext: Context? = null

    /**
     * Built by the first photo request and reused for every later one; later calls with other
     * paths or models don't rebuild it.
     */
    private var predictor: RepairPredictor? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("RepairServicePlugin", "onAttachedToEngine")
        appContext = binding.applicationContext
        channel = MethodChannel(
            binding.binaryMessenger,
            "plugins.yce/repairService"
        )
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("RepairServicePlugin", "onDetachedFromEngine")
        appContext = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        scope.launch {
            val libraryPath = MiscUtils.liteLibPath
            // Any throw in either prediction becomes an error whose code is the exception message,
            // while a prediction that returns null is still answered as a success with a null
            // value.
            val response = withContext(dispatcher) {
                try {
                    when (call.method) {
                        "predictPhotoRepair" -> Pair(
                            ResultStatus.Success, predictPhotoRepair(call, libraryPath)
                        )

                        "predictVideoRepair" -> Pair(ResultStatus.Success, predictVideoRepair(call))

                        else -> Pair(ResultStatus.NonImplement, null)
                    }
                } catch (e: Throwable) {
                    Pair(ResultStatus.Error, e.message)
                }
            }
            when (response.first) {
                ResultStatus.Success -> result.success(response.second)
                ResultStatus.NonImplement -> result.notImplemented()
                // For a null message, toString gives the text null, so the error code is never
                // null.
                ResultStatus.Error -> result.error(response.second.toString(), null, null)
            }
        }
    }

    private fun predictPhotoRepair(call: MethodCall, libraryPath: String): MutableMap<String, Any?>? {
        val arguments = call.arguments<List<*>>()!!
        val pathType = arguments[0] as String
        val path = arguments[1] as String

        val srModel = arguments[2] as? String
        val scratchModel = arguments[3] as? String
        val motionBlurModel = arguments[4] as? String

        // All three model paths must be strings; if any is missing, the call answers success with
        // null rather than an error.
        if (srModel != null && scratchModel != null && motionBlurModel != null) {
            val image = MiscUtilsPlugin.resolvePath(pathType, path)?.let(::File)
                ?: return null

            val photo = BitmapFactory.decodeFile(image.absolutePath)

            val network = predictor ?: RepairPredictor(
                libraryPath,
                motionBlurModel,
                srModel,
                scratchModel,
                3,
            )
            predictor = network
            val score = network.predict(photo) ?: return null
            val colorType = AiColorServicePlugin.detectStyle(photo)
            return hashMapOf(
                "sr" to score.superResolution,
                "motionBlur" to score.motionBlur,
                "lighting" to score.lighting,
                "scratch" to score.scratch,
                "colorType" to colorType
            )
        }
        return null
    }

    private fun predictVideoRepair(call: MethodCall): MutableMap<String, Any?>? {
        try {
            val arguments = call.arguments<List<*>>()!!
            val firstModelPath = arguments[0] as? String
            val duration = arguments[1] as? Double
            // One encoded image per frame; a missing or empty list skips the work and returns
            // null.
            val bytes = arguments[2] as? List<ByteArray>
            if (firstModelPath != null && duration != null && !bytes.isNullOrEmpty()) {
                // longer and shorter side of the last frame
                var width = 0
                var height = 0

                // Five running totals, one per slot of the classify result; each frame adds its
                // five values.
                val counts = mutableListOf(0, 0, 0, 0, 0)
                val classifier = VideoClassifier(appContext!!).apply {
                    setModelPath(firstModelPath)
                    loadModel()
                }
                // Released also when a frame fails to decode or classify throws.
                try {
                    for (frameBytes in bytes) {
                        val bitmap = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.size)
                        classifier.setSourceImage(bitmap)
                        val classes = classifier.classify()
                        counts[0] += classes[0]
                        counts[1] += classes[1]
                        counts[2] += classes[2]
                        counts[3] += classes[3]
                        counts[4] += classes[4]
                        width = bitmap.width.coerceAtLeast(bitmap.height)
                        height = bitmap.width.coerceAtMost(bitmap.height)
                    }
                } finally {
                    classifier.release()
                }

                // The decisions use the totals over all frames. For example, 3 and 5 in the first
                // two slots give denoise true. Totals of 4, 3 and 2 in the last three slots give
                // lighting 1, because 4 is not greater than 3 + 2 but 3 is greater than 2.
                val removeNoise = counts[0] <= counts[1]
                val lighting = if (counts[2] > counts[3] + counts[4]) {
                    0
                } else if (counts[3] > counts[4]) {
                    1
                } else 2

                // Only the last frame's size counts: a 1080x1920 portrait frame becomes 1920 by
                // 1080 and passes, while a 3840x2160 frame fails.
                val enhance = width <= 1920 && height <= 1080
                // Compared as given, so 16.0 still allows interpolation and 16.5 does not.
                val frameInterpolation = duration <= 16

                return hashMapOf(
                    "enhance" to enhance,
                    "denoise" to removeNoise,
                    "lighting" to lighting,
                    "frameInterpolation" to frameInterpolation,
                )
            }
        } catch (e: Exception) {
            // Exceptions here, such as arguments that are not a list, are logged, and the call
            // then answers success with null instead of an error.
            Logger.debug("RepairServicePlugin", "[predictVideoRepair] $e")
        }
        return null
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed call from cancelling the scope, and with it every later
         * call.
         */
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        /**
         * At most one thread, which may end after 30 idle seconds and is recreated on the next
         * call; this serializes all predictions.
         */
        private val dispatcher = ThreadFactories.create("RepairServicePlugin_Executor").let {
            ScheduledThreadPoolExecutor(1, it).apply {
                setKeepAliveTime(30L, TimeUnit.SECONDS)
                maximumPoolSize = 1
                allowCoreThreadTimeOut(true)
            }
        }.asCoroutineDispatcher()
    }
}
