/*
 * Builds short text summaries of Java heap, native heap and device memory in megabytes, each line
 * tagged with a two-letter code. describeAll joins them with the device maker and model. All byte
 * counts pass through formatMegabytes.
 */
package app.memory

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import com.renvivel.yce.Globals
import java.util.Objects
import kotlin.math.pow

object MemoryReporter {
    fun bytesToMegabytes(bytes: Long): Float {
        return (bytes / 1024.0.pow(2.0)).toFloat()
    }

    fun formatMegabytes(bytes: Long): String {
        // Truncates to two decimals rather than rounding: 1,300,000 bytes is 1.2398 MB, times 100
        // gives 123.98, toInt gives 123, so the text is 1.23.
        return (bytesToMegabytes(bytes) * 100f).toInt().div(100f).toString()
    }

    fun usedHeapBytes(): Long {
        // Heap bytes in use now: the heap already claimed from the system minus its unused part.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
    }

    fun maxHeapBytes(): Long {
        return Runtime.getRuntime().maxMemory()
    }

    fun describeNativeHeap(): String {
        return "NA:${formatMegabytes(Debug.getNativeHeapAllocatedSize())}MB\n" +
                "NS:${formatMegabytes(Debug.getNativeHeapSize())}MB"
    }


    fun describeJavaHeap(): String {
        return "JU:${formatMegabytes(usedHeapBytes())} MB\n" +
                "JM:${formatMegabytes(maxHeapBytes())}MB"
    }

    fun describeSystemMemory(): String {
        val info = ActivityManager.MemoryInfo()
        val manager = Globals.instance.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        Objects.requireNonNull(manager).getMemoryInfo(info)
        // The memory class values come straight from ActivityManager in megabytes and do not pass
        // through formatMegabytes.
        return "TM:" + formatMegabytes(info.totalMem) + " MB\n" + "AM:" + formatMegabytes(info.availMem) + " MB\n" + "MC:" + manager.memoryClass + "," + manager.largeMemoryClass
    }

    fun describeAll(): String {
        return describeJavaHeap() + "\n" + describeNativeHeap() + "\n" + describeSystemMemory() + "\n" + "MFR=" + Build.MANUFACTURER + ",MDL=" + Build.MODEL
    }
}
