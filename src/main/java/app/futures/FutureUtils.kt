/*
 * Bridges coroutines to ListenableFuture by settling the adapter's completer from the Deferred's
 * completion callback.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

object FutureUtils {
    /**
     * Converts a [Deferred] to a [ListenableFuture]
     */
    fun <T> Deferred<T>.asListenableFuture(tag: Any? = "Deferred.asListenableFuture"): ListenableFuture<T> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<T> ->
            invokeOnCompletion { cause: Throwable? ->
                if (cause != null) {
                    if (cause is CancellationException) {
                        completer.setCancelled()
                    } else {
                        completer.setException(cause)
                    }
                } else {
                    completer.set(this.getCompleted())
                }
            }
            // The tag serves only as a debug label for the future.
            return@getFuture tag
        }
    }
}
