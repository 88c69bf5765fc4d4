/*
 * Creates one MakeupEffectView per platform view request. It passes the shared messenger and asset
 * lookup plus the view id, which names that view's method channel, and it ignores the creation
 * args.
 */
package app.makeup.view

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MakeupEffectViewFactory(private val messenger: BinaryMessenger, private val assets: FlutterPlugin.FlutterAssets?) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return MakeupEffectView(context, messenger, id, assets)
    }
}
