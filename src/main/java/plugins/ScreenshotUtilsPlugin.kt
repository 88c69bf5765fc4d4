/*
 * Lets Flutter turn screen-capture protection on and off for the current foreground activity.
 * enablePrevent sets FLAG_SECURE on the top activity's window, disablePrevent clears it, and both
 * reply true; any other method gets notImplemented. The flag belongs to a window, so it applies to
 * whichever activity ActivityTracker reports as top at call time.
 */
package plugins

import android.content.Context
import android.view.WindowManager
import app.device.ActivityTracker
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import com.pf.common.utility.Logger

class ScreenshotUtilsPlugin : FlutterPlugin,
    MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/screenshot_utils")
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
            "enablePrevent" -> setSecureFlag(result)
            "disablePrevent" -> clearSecureFlag(result)
            else -> result.notImplemented()
        }
    }

    private fun clearSecureFlag(result: Result) {
        // Clearing affects only the activity on top now; a window flagged earlier that is no
        // longer on top keeps the flag.
        ActivityTracker.getTopActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        result.success(true)
    }

    private fun setSecureFlag(result: Result) {
        // Passing FLAG_SECURE as both value and mask turns that flag on while leaving the window's
        // other flags unchanged.
        ActivityTracker.getTopActivity().window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        result.success(true)
    }

    companion object {
        const val TAG: String = "ScreenshotUtilsPlugin"
    }
}
