/*
 * Runs a caller-supplied task over and over on its own background looper thread, with a fixed
 * delay between runs, and keeps repeating only while an activity is in the foreground. Builder
 * converts the delay to milliseconds, and build() both constructs and starts the logger, so the
 * thread and the first tick exist before the instance is returned. Each tick is message 1 on the
 * handler. After running the task, the handler posts the next tick only if foreground is set.
 * Resume and pause callbacks flip that flag, and resume restarts the chain when no tick is
 * pending.
 */
package app.memory

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.TimeUnit

class PeriodicMemoryLogger private constructor(builder: PeriodicMemoryLogger.Builder) :
    Application.ActivityLifecycleCallbacks {



    private val delayMillis: Long
    private val task: PeriodicMemoryLogger.Task

    /**
     * Assigned only in start(), so hasPendingTick and scheduleNext throw if they run before it.
     */
    private lateinit var handler: Handler

    /**
     * Written from lifecycle callbacks and read on the handler thread, so it is volatile to keep
     * each side seeing the latest value.
     */
    @Volatile
    var foreground = false
        private set

    class Task(
        val taskName: String,
        val action: Runnable
    )

    class Builder(
        periodicalTask: PeriodicMemoryLogger.Task,
        delay: Long,
        delayTimeUnit: TimeUnit
    ) {
        internal val task: PeriodicMemoryLogger.Task
        internal val delayMillis: Long

        init {
            this.task = periodicalTask
            // For example, delay 5 with TimeUnit.SECONDS gives 5000 ms.
            this.delayMillis = delayTimeUnit.toMillis(delay)
        }

        fun build(): PeriodicMemoryLogger {
            val logger = PeriodicMemoryLogger(this)
            logger.start()
            return logger
        }
    }

    init {
        this.task = builder.task
        this.delayMillis = builder.delayMillis
    }

    fun start() {
        val thread = HandlerThread(task.taskName)
        thread.start()
        handler = Handler(thread.getLooper()) { msg ->
            if (msg.what == 1) {
                task.action.run()
                // The flag is checked after the task runs, so a pause during a run lets that run
                // finish but ends the chain.
                if (foreground) {
                    scheduleNext()
                }

                return@Handler true
            }

            false
        }
        // This first tick is posted whether or not foreground is set, so the task always runs once
        // after start.
        scheduleNext()
    }

    fun hasPendingTick(): Boolean {
        return handler.hasMessages(1)
    }

    fun scheduleNext() {
        handler.sendEmptyMessageDelayed(1, delayMillis)
    }

    override fun onActivityResumed(activity: Activity) {
        foreground = true
        // Checking for a pending tick keeps a single chain alive; without it, every resume would
        // add another tick and the task would run more often. The check runs on the handler
        // thread, after a tick that is running has scheduled its next one.
        handler.post {
            if (!hasPendingTick()) {
                scheduleNext()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // A tick already queued still fires once; it just does not schedule a further one.
        foreground = false
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    companion object
}
