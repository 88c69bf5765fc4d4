/*
 * Wraps a Flutter method-channel result so a reply can be sent from any thread; each reply is
 * posted to the main looper through one Handler shared by all instances.
 */
package channel.result

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

class ResultDispatcher(private var result: MethodChannel.Result?) {
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun notifyNotImplemented(h: ResultDispatcher) {
            h.result?.notImplemented()
        }

        private fun deliverSuccess(result: MethodChannel.Result?, o: Any?) {
            result?.success(o)
        }

        private fun deliverError(
            result: MethodChannel.Result?,
            code: String,
            message: String?,
            details: Any?,
        ) {
            result?.error(code, message, details)
        }
    }

    fun success(o: Any?) {
        val r = result
        // Clearing the field before posting makes the reply one-shot: a later success or error
        // captures null, so its posted delivery does nothing.
        result = null
        mainHandler.post { deliverSuccess(r, o) }
    }

    fun error(code: String, message: String? = null, details: Any? = null) {
        val r = result
        result = null
        mainHandler.post { deliverError(r, code, message, details) }
    }

    fun notImplemented() {
        mainHandler.post { notifyNotImplemented(this) }
    }
}
