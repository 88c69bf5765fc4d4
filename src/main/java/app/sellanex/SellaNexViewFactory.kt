/*
 * Creates a new SellaNexView each time Flutter asks for this platform view, passing the shared
 * messenger and the view id; creation arguments go through StandardMessageCodec but are not used.
 */
package app.sellanex

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class SellaNexViewFactory internal constructor(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return SellaNexView(context, messenger, id)
    }
}
