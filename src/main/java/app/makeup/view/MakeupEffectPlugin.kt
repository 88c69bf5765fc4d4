/*
 * Registers a platform view factory under the type name makeup_effect_view, handing it the
 * engine's messenger and asset lookup; detaching does nothing.
 */
package app.makeup.view

import io.flutter.embedding.engine.plugins.FlutterPlugin

class MakeupEffectPlugin: FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      binding.platformViewRegistry.registerViewFactory("makeup_effect_view",
              MakeupEffectViewFactory(binding.binaryMessenger, binding.flutterAssets))
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

  }

}
