/*
 * Lets the Flutter side turn screenshot blocking on and off for the current activity over the
 * plugins.yce/screenshot_utils channel. The channel and its handler exist only between engine
 * attach and detach. Each call sets or clears FLAG_SECURE on the window of the activity from
 * ActivityHolder, then answers true.
 */
package app.plugin

import android.content.Context
import android.view.WindowManager
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.device.ActivityTracker

class ScreenshotPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val tag = "ScreenshotUtilsPlugin"

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private var channel: MethodChannel? = null

    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(tag, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/screenshot_utils")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(tag, "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Dispatches on the method name only. Any name other than the two below gets notImplemented,
     * which the Flutter caller sees as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug(tag, "${call.method}")
        when (call.method) {
            "enablePrevent" -> {
                preventScreenshot(result)
            }
            "disablePrevent" -> {
                allowScreenshot(result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun preventScreenshot(result: MethodChannel.Result) {
        // Passing FLAG_SECURE as both the value and the mask changes only that bit and leaves the
        // window's other flags as they were.
        ActivityTracker.getTopActivity().window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        result.success(true)
    }

    private fun allowScreenshot(result: MethodChannel.Result) {
        // Clearing also touches only FLAG_SECURE, and the reply is true whether or not the flag
        // was set before.
        ActivityTracker.getTopActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        result.success(true)
    }
}
