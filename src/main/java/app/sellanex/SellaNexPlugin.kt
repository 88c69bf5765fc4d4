/*
 * When attached to an engine, registers the paint mask view factory under the view type
 * "paint_mask_view"; detaching does nothing.
 */
package app.sellanex

import io.flutter.embedding.engine.plugins.FlutterPlugin

class SellaNexPlugin : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(
            "paint_mask_view", SellaNexViewFactory(binding.binaryMessenger)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
