/*
 * Exposes one Flutter method, setSoftware, which writes the EXIF software tag into an image file
 * on disk. The channel is registered when the engine attaches and unhooked when it detaches.
 * onMethodCall routes by method name and answers anything else with notImplemented. The edit runs
 * synchronously on the calling thread and reports true or false rather than throwing.
 */
package plugins

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import android.media.ExifInterface
import base.AppContextHolder as AppContext
import com.pf.common.utility.Logger
import com.pf.common.utility.FileUtils

class ExifUtilsPlugin : FlutterPlugin,
    MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/exif_utils")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Logger.d(TAG, call.method.toString())
        when (call.method) {
            "setSoftware" -> setSoftware(call, result)
            else -> result.notImplemented()
        }
    }

    // MARK: EXIF Utils
    private fun setSoftware(call: MethodCall, result: Result) {
        // The non-null assertion throws if the call carries no arguments, and that throw happens
        // before the try block, so it is not turned into a false reply.
        val args = call.arguments<Map<String, Any?>>()!!

        val path = args["path"] as? String
        val software = args["software"] as? String

        // Missing or non-string values become an INVALID_ARGUMENT error, the only case in which
        // this method replies with error instead of a boolean.
        if (path == null || software == null) {
            result.error("INVALID_ARGUMENT", "path or software is null", "path or software is null")
            return
        }

        try {
            // The image is edited in a temporary copy in the external cache, which is then copied
            // back over path. The original file is replaced in place.
            val tempFile = File(AppContext.get().externalCacheDir, "temp.image")
            FileUtils.copyStream(FileInputStream(path), FileOutputStream(tempFile), true)
            val exifEditor = ExifInterface(tempFile.absolutePath)
            exifEditor.setAttribute(ExifInterface.TAG_SOFTWARE, software)
            exifEditor.saveAttributes()
            FileUtils.copyStream(
                FileInputStream(tempFile),
                FileOutputStream(path), true)
            tempFile.delete()
            result.success(true)
        } catch (e: Throwable) {
            Logger.warn(TAG, "error: $e")
            result.success(false)
        }
    }
    companion object {
        const val TAG: String = "ExifUtilsPlugin"
    }
}
