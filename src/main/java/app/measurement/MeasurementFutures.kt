/*
 * Exposes the measurement manager's calls as ListenableFutures for callers that do not use
 * coroutines. obtain returns null when no manager is available; otherwise it wraps the manager in
 * MeasurementManagerImpl. Each method starts an async job on Dispatchers.Default, calls the
 * manager inside that job, and converts the Deferred with asListenableFuture, so failures and
 * cancellation reach the future. Only the status and trigger calls are on the sealed base type;
 * the other methods need the internal Impl type.
 */
package app.measurement

import measurementapi.DeletionRequest
import measurementapi.MeasurementManager
import measurementapi.WebSourceRequest
import measurementapi.WebTriggerRequest
import android.content.Context
import android.net.Uri
import android.view.InputEvent
import app.futures.FutureUtils.asListenableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

sealed class MeasurementFutures {
    companion object {
        /**
         * JvmStatic lets Java code call obtain as a static method.
         */
        @JvmStatic
        fun obtain(context: Context): MeasurementFutures? {
            return MeasurementManager.obtain(context)?.let { MeasurementManagerImpl(it) }
        }
    }

    abstract fun getMeasurementApiStatus(): ListenableFuture<Int>

    abstract fun registerTrigger(trigger: Uri): ListenableFuture<Unit>

    internal class MeasurementManagerImpl(private val measurementManager: MeasurementManager) :
        MeasurementFutures() {
        override fun getMeasurementApiStatus(): ListenableFuture<Int> =
            CoroutineScope(Dispatchers.Default).async {
                measurementManager.getMeasurementApiStatus()
            }.asListenableFuture()

        override fun registerTrigger(trigger: Uri): ListenableFuture<Unit> =
            CoroutineScope(Dispatchers.Default).async {
                measurementManager.registerTrigger(trigger)
            }.asListenableFuture()

        fun deleteRegistrations(deletionRequest: DeletionRequest): ListenableFuture<Unit> =
            CoroutineScope(Dispatchers.Default).async {
                measurementManager.deleteRegistrations(deletionRequest)
            }.asListenableFuture()

        fun registerSource(attributionSource: Uri, inputEvent: InputEvent?) =
            CoroutineScope(Dispatchers.Default).async {
                measurementManager.registerSource(attributionSource, inputEvent)
            }.asListenableFuture()

        fun registerWebSource(request: WebSourceRequest) =
            CoroutineScope(Dispatchers.Default).async {
                measurementManager.registerWebSource(request)
            }.asListenableFuture()

        fun registerWebTrigger(request: WebTriggerRequest) =
            CoroutineScope(Dispatchers.Default).async {
                measurementManager.registerWebTrigger(request)
            }.asListenableFuture()
    }
}
