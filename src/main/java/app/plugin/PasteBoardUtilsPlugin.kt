/*
 * Copies the content behind a URI string sent from Flutter into a file at a path the caller
 * chooses, and replies with that file's absolute path. The method handler reads both arguments,
 * URL-decodes the URI string, parses it and hands the work to the companion copy routine. That
 * routine opens the stream through the app-wide context rather than the one stored on attach.
 * Every failure, whether in reading arguments, decoding or copying, is logged and answered as a
 * successful null, so Dart never gets a channel error from this call.
 */
package app.plugin

import android.content.Context
import android.net.Uri
import com.pf.common.utility.Logger
import base.AppContextHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.pf.common.utility.FileUtils
import java.io.File
import java.net.URLDecoder

class PasteBoardUtilsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * The MethodChannel that will the communication between Flutter and native Android
     *
     * This local reference serves to register the plugin with the Flutter Engine and unregister it
     * when the Flutter Engine is detached from the Activity
     */
    private var channel: MethodChannel? = null

    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("PasteBoardUtilsPlugin", "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/pasteboard_utils")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("PasteBoardUtilsPlugin", "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(
        call: io.flutter.plugin.common.MethodCall,
        result: io.flutter.plugin.common.MethodChannel.Result
    ) {
        Logger.debug("PasteBoardUtilsPlugin", "${call.method}")
        when (call.method) {
            "putContentUriImageTo" -> {
                // This is the only method handled; any other name gets notImplemented.
                putContentUriImage(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun putContentUriImage(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        try {
            // A missing outputPath throws here, and the catch below answers it with null.
            val outputPath = call.argument<String>("outputPath")!!
            val contentUriString = call.argument<String>("contentUri")

            val decodedContentUriString = URLDecoder.decode(contentUriString, "UTF-8")

            val contentUri = Uri.parse(decodedContentUriString)

            val outputFilePath = copyContentUriToFile(outputPath, contentUri)
            result.success(outputFilePath)
        } catch (t: Throwable) {
            Logger.error("PasteBoardUtilsPlugin", "[putContentUriImageTo] failed. arguments=${call.arguments}", t)
            result.success(null)
        }
    }

    companion object {
        /**
         * Opens the URI through the content resolver, creates missing parent folders and streams
         * the bytes into outputPath, replacing any existing content. Any failure, including a null
         * stream or a path with no parent, gives null.
         */
        fun copyContentUriToFile(outputPath: String, uri: Uri): String? {
            return try {
                val context = AppContextHolder.getContext()
                context.contentResolver.openInputStream(uri)!!.use { inputStream ->
                    val outputFile = File(outputPath)
                    outputFile.parentFile!!.mkdirs()
                    outputFile.outputStream().use { outputStream ->
                        FileUtils.copyStream(inputStream, outputStream, false)
                    }
                    Logger.debug("PasteBoardUtilsPlugin", "[putContentUriImageTo] success")
                    outputFile.absolutePath
                }
            } catch (t: Throwable) {
                Logger.error("PasteBoardUtilsPlugin", "[putContentUriImageTo] failed. uri=$uri", t)
                null
            }
        }
    }
}
