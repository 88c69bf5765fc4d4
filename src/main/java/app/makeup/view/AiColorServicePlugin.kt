/*
 * Exposes an on-device colorization check to Flutter over the plugins.yce/aiColorService channel.
 * onMethodCall routes each call to loadModel or needColorize, and both answer through the given
 * Result. Both rely on copyModelFromAssets placing the bundled TFLite model in the app's files
 * directory. needColorize then hands that file path and the decoded image to one CLIOFX instance
 * kept for the plugin's lifetime.
 */
package app.makeup.view

import android.content.Context
import android.graphics.BitmapFactory
import base.AppContextHolder
import com.pf.common.utility.AssetStreams
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Logger
import com.renvivel.cliofxsdk.CLIOFX
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AiColorServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    private val cliofx = CLIOFX()

    @Throws(IOException::class)
    private fun copyModelFromAssets() {
        // Source and destination share the same relative model path, so needColorize can test for
        // the copied file by the same name; mkdirs creates the model folder on first run and
        // leaves an existing one alone.
        val aiColorModelDestPath = File(AppContextHolder.get().filesDir, "model/ai_color_20240125.tflite")
        File(aiColorModelDestPath.parent).mkdirs()

        val aiColorModelInputStream = AssetStreams.openAsset("assets://model/ai_color_20240125.tflite")
        val aiColorModelOutputStream = FileOutputStream(aiColorModelDestPath)
        FileUtils.copyStream(aiColorModelInputStream, aiColorModelOutputStream, true)
    }

    private fun loadModel(result: MethodChannel.Result) {
        try {
            // Copies every time, unlike needColorize, which copies only when the file is missing;
            // any failure is sent back as a channel error instead of being thrown.
            copyModelFromAssets()

            result.success(true)
        } catch (throwable: Throwable) {
            result.error("error", throwable.message, throwable)
        }
    }

    private fun needColorize(call: MethodCall, result: MethodChannel.Result) {
        try {
            val aiColorModelDestPath = File(AppContextHolder.get().filesDir, "model/ai_color_20240125.tflite")
            // A model file left by loadModel or an earlier call is reused as is, so the asset is
            // not copied again.
            if (!aiColorModelDestPath.exists()) {
                // init ai color
                copyModelFromAssets()
            }

            val arguments = call.arguments<List<*>>()!!
            val imageData = arguments[0] as? ByteArray
            if (imageData == null) {
                Logger.warn("AiColorServicePlugin", "Invalid imageData!")
                result.success(null)
                return
            }
            val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            val aiColorWeight = cliofx.detectColorization(aiColorModelDestPath.absolutePath, bitmap)
            // Colorization is needed when either of the first two scores beats the third; for
            // example, [0.2, 0.5, 0.3] gives true because 0.5 > 0.3, while [0.1, 0.2, 0.7] gives
            // false.
            val need = ((aiColorWeight[0] > aiColorWeight[2]) || (aiColorWeight[1] > aiColorWeight[2]))
            result.success(need)
        } catch (throwable: Throwable) {
            result.error("error", throwable.message, throwable)
        }
    }

    @Override
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("ImageConvertPlugin", "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/aiColorService")
        channel!!.setMethodCallHandler(this)
    }

    @Override
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("ImageConvertPlugin", "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    @Override
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadModel" -> loadModel(result)
            "needColorize" -> needColorize(call, result)
            else -> result.notImplemented()
        }
    }
}
