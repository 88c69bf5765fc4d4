/*
 * Answers a single Flutter method, getBuildNumber, with a fixed string and replies notImplemented
 * to every other method name. The channel is created and the handler set when the engine attaches;
 * detaching clears the handler, the channel and the stored context.
 */
package plugins

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import com.pf.common.utility.Logger

class MiscUtilsPlugin : FlutterPlugin,
    MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/misc_utils")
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

        // The returned value is a literal in this code, not read from the package or build
        // configuration, so it changes only when this line is edited.
        if(call.method == "getBuildNumber") {
            result.success("89141740")
        } else {
            result.notImplemented()
        }
    }

    companion object {
        const val TAG: String = "MiscUtilsPlugin"
    }
}
