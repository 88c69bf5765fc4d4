/*
 * Copies the content behind a URI sent from Flutter into a file in the app cache's UploadImage
 * folder and replies with the new file's name. onMethodCall dispatches the single method
 * putContentUriImageToCacheDirectory. Every failure along the way is logged and reported as a null
 * success rather than as an error.
 */
package plugins

import android.content.Context
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URLDecoder
import base.AppContextHolder as AppContext
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Logger

class PasteBoardUtilsPlugin : FlutterPlugin,
    MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/pasteboard_utils")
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
            "putContentUriImageToCacheDirectory" -> copyContentUriToCache(call, result)
            else -> result.notImplemented()
        }
    }

    //MARK: Paste Board
    private fun copyContentUriToCache(call: MethodCall, result: Result) {
        try {
            // The argument is URL-decoded before it is parsed as a URI; a non-string argument
            // passes null to decode, which throws and lands in the catch.
            val path = URLDecoder.decode(call.arguments as? String, "UTF-8")
            val inputStream = AppContext.get().contentResolver.openInputStream(Uri.parse(path))
            val cacheDir = File(AppContext.get().cacheDir, "UploadImage")
            // Only this millisecond-timestamp name is returned, so the caller has to join it with
            // the cache directory and UploadImage to reach the file.
            val fileName = System.currentTimeMillis().toString()
            // mkdirs creates the folder on first use and does nothing when it already exists.
            cacheDir.mkdirs()
            val newImageFile = File(cacheDir, fileName)
            val outputStream: OutputStream = FileOutputStream(newImageFile)
            FileUtils.copyStream(inputStream, outputStream, true)
            result.success(fileName) // success! just return file name
        } catch (e: Throwable) {
            Logger.error(TAG, e.toString())
            result.success(null)
        }
    }

    companion object {
        const val TAG: String = "PasteBoardUtilsPlugin"
    }
}
