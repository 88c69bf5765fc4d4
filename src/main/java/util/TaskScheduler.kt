/*
 * Runs a task while holding a list of locks: they are taken in list order and given back in the
 * reverse order, so callers that list shared locks in the same order cannot deadlock. The task's
 * name marks it in system traces.
 */
package util

import android.os.Trace
import java.util.concurrent.locks.Lock

object TaskScheduler {
    fun runWithLocks(locks: List<Lock>, name: String = "runWithLocks", task: () -> Unit) {
        Trace.beginSection(name)
        var held = 0
        try {
            for (lock in locks) {
                lock.lock()
                held++
            }
            task()
        } finally {
            for (i in held - 1 downTo 0) {
                locks[i].unlock()
            }
            Trace.endSection()
        }
    }
}
