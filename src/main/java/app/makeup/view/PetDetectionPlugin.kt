/*
 * Flutter method-channel plugin that runs pet detection on one image with its own CLIOFX instance
 * and returns the boxes to Dart. detectPets reads imageData and modelPath from a map, gets the
 * source size and a sampled bitmap through ImageUtils, runs detection on the sampled bitmap and
 * scales every box back to source coordinates. Invalid input completes with null and any exception
 * with result.error, all synchronously on the thread that delivered the call.
 */
package app.makeup.view

import android.content.Context
import android.graphics.BitmapFactory
import com.renvivel.cliofxsdk.BoundingBox
import com.renvivel.cliofxsdk.CLIOFX
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import com.pf.common.utility.Logger

class PetDetectionPlugin :
    FlutterPlugin,
    MethodCallHandler {
    private var context: Context? = null
    private var channel: MethodChannel? = null
    /**
     * Separate from the EffectEngine instance, one per plugin object.
     */
    private val clioFx = CLIOFX()

    companion object {
        private const val tag = "PetDetectionServicePlugin"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(tag, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/petDetectionService")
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
        if ("getPetDetectionResult" == call.method) {
            detectPets(call, result)
        } else {
            result.notImplemented()
        }
    }

    private fun detectPets(call: MethodCall, result: Result) {
        try {
            val arguments: Map<String, Any?> = call.arguments<Map<String, Any?>>()!!
            val imageData = arguments["imageData"] as? ByteArray
            val modelPath = arguments["modelPath"] as? String
            if (imageData == null || modelPath == null || modelPath.isEmpty()) {
                Logger.w(tag, "Invalid imageData or modelPath!")
                result.success(null)
                return
            }

            val options = BitmapFactory.Options()
            // options is then read for the source width and height, used only for the scale and
            // logging.
            ImageUtils.decodeBounds(imageData, options)
            val bitmap = ImageUtils.decodeSampled(imageData, 800)
            // Detection runs on the sampled bitmap, so box coordinates are in its pixel space.
            val boxes: Array<BoundingBox> = clioFx.detectPets(modelPath, bitmap)
            // Scale factor from the downsampled bitmap back to the source image size
            val scale = options.outWidth / bitmap!!.width.toDouble()
            Logger.d(tag, "source: ${options.outWidth}x${options.outHeight}")
            Logger.d(tag, "resized: ${bitmap.width}x${bitmap.height}")
            // The width ratio is applied to all four fields, y and h included; e.g. source width
            // 3200 and sampled width 800 give scale 4.0, so x 50 and w 100 become left 200 and
            // width 400.
            result.success(boxes.map { b ->
                mapOf(
                    "left" to b.x * scale,
                    "top" to b.y * scale,
                    "width" to b.w * scale,
                    "height" to b.h * scale,
                    "label" to b.label
                )
            })
        } catch (error: Throwable) {
            result.error("error", error.message, error)
        }
    }
}
