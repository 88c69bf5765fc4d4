/*
 * Forwards saveImage and saveVideo calls from the plugins.yce/gallery_saver channel to a
 * GallerySaver, tagging each with IMAGE or VIDEO. The GallerySaver is built from the application
 * context at engine attach. Other method names get notImplemented.
 */
package app.plugin

import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GallerySaverPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val tag = "YCEGallerySaverPlugin"

    private var gallerySaver: GallerySaver? = null
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(tag, "onAttachedToEngine")
        val channel = MethodChannel(binding.binaryMessenger, "plugins.yce/gallery_saver")
        channel.setMethodCallHandler(this)
        this.channel = channel
        val context = binding.applicationContext
        // Created once per engine attach. Detach clears only the channel handler, and gallerySaver
        // keeps this instance.
        gallerySaver = GallerySaver(context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(tag, "onDetachedFromEngine")
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Because of ?., a call that arrives while gallerySaver is null gets no reply from this
        // method.
        when (call.method) {
            "saveImage" -> gallerySaver?.saveMedia(call, result, MediaType.IMAGE)
            "saveVideo" -> gallerySaver?.saveMedia(call, result, MediaType.VIDEO)
            else -> result.notImplemented()
        }
    }
}
