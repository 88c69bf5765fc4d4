/*
 * Runs pet detection for Dart over a method channel. getPetDetectionResult reads imageData and
 * modelPath from a map argument, loads the image within a size limit and runs the detector on the
 * smaller copy. Each box is then scaled back by the returned ratio. One detector instance is
 * created with the plugin and reused for every call. Missing input replies null, and anything
 * thrown replies with an error.
 */
package aicolor.plugin

import android.content.Context
import androidx.annotation.NonNull
import app.makeup.view.EffectEngine
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PetDetectionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null
    /**
     * The app's one engine, shared by every detection call.
     */
    private val detector = EffectEngine.INSTANCE.engine

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/petDetectionService").apply {
            setMethodCallHandler(this@PetDetectionPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug(TAG, "[onMethodCall] ${call.method}")
        when (call.method) {
            "getPetDetectionResult" -> detectPets(call, result)
            else -> result.notImplemented()
        }
    }

    private fun detectPets(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        try {
            val args = call.arguments as Map<*, *>
            val imageData = args["imageData"] as? ByteArray
            val modelPath = args["modelPath"] as? String

            // An empty model path is rejected just like a null one.
            if (imageData == null || modelPath.isNullOrEmpty()) {
                Logger.warn(TAG, "[getPetDetectionResult] Invalid imageData or modelPath!")
                result.success(null)
                return
            }

            // The !! throws when loading returns null, and the catch below turns that into an
            // error reply.
            val imageToLimit = ImageCodec.loadImageToLimit(imageData, INPUT_IMAGE_LIMIT_SIZE)!!
            val imageWidth = imageToLimit.originalWidth
            val imageHeight = imageToLimit.originalHeight
            val resizedImage = imageToLimit.resizedImage
            val scaleRatio = imageToLimit.scaleRatio

            val petDetectionResult = detector.detectPets(modelPath, resizedImage)

            Logger.debug(TAG, "[getPetDetectionResult] source: ${imageWidth}x${imageHeight}")
            Logger.debug(TAG, "[getPetDetectionResult] resized: ${resizedImage.width}x${resizedImage.height}")

            // Each box becomes a map keyed left, top, width and height, multiplied by scaleRatio,
            // plus the label unchanged. With ratio 2.0, a box at x=100 with w=50 is reported as
            // left=200 and width=100.
            result.success(
                    petDetectionResult.map { box ->
                        mapOf(
                                "left" to  box.x * scaleRatio ,
                                "top" to  box.y * scaleRatio,
                                "width" to  box.w * scaleRatio,
                                "height" to  box.h * scaleRatio,
                                "label" to box.label
                        )
                    }
            )
        } catch (e: Throwable) {
            // Also catches a failed cast when call.arguments is not a Map.
            result.error("error", e.message, e)
        }
    }

    companion object {
        private const val TAG = "PetDetectionServicePlugin"
        /**
         * The size cap passed to loadImageToLimit for the detector's input image.
         */
        private const val INPUT_IMAGE_LIMIT_SIZE = 800
    }
}
