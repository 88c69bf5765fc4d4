/*
 * The coroutine contexts that the effect plugins share. The face engine (ApplyEffectHelper over
 * VenusPhotoHolder's one instance) keeps its state between calls, so every user of it runs on the
 * one single-thread dispatcher; the platform views' IO work is that same thread. mainScope
 * answers and updates views on the main thread.
 */
package aicolor.plugin

import app.concurrent.ThreadFactories
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

object AppDispatchers {
    val dispatcher: CoroutineDispatcher =
        Executors.newSingleThreadExecutor(ThreadFactories.named("FaceEngine")).asCoroutineDispatcher()

    val ioDispatcher: CoroutineDispatcher = dispatcher

    val mainScope = MainScope()
}
