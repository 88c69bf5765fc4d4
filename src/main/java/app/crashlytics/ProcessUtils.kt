/*
 * Builds report ProcessInfo records for this app's processes. getRunningProcesses asks the
 * ActivityManager for running app processes, keeps only those sharing this app's uid, and marks as
 * default the one whose name matches the application's process name. getCurrentProcessInfo picks
 * this process's entry by pid. When that entry is absent, it assembles a fallback through
 * buildProcessInfo, using the name from getCurrentProcessName.
 */
package app.crashlytics

import report.CrashlyticsReport

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessUtils {

    fun createProcessInfo(
        processName: String,
        pid: Int,
        importance: Int
    ): CrashlyticsReport.Session.Event.Application.ProcessInfo {
        // Always reports a non-default process.
        return buildProcessInfo(processName, pid, importance, false)
    }

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        defaultProcess: Boolean = false
    ): CrashlyticsReport.Session.Event.Application.ProcessInfo {
        return CrashlyticsReport.Session.Event.Application.ProcessInfo.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(defaultProcess)
            .build()
    }

    fun getRunningProcesses(context: Context):
            List<CrashlyticsReport.Session.Event.Application.ProcessInfo> {
        val currentUid = context.applicationInfo.uid
        val currentProcessName = context.applicationInfo.processName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
        // When the service is not an ActivityManager or the system returns no list, this is empty,
        // and so is the result.
        val runningProcesses =
            (activityManager as? ActivityManager)?.runningAppProcesses ?: emptyList()
        val currentProcesses = runningProcesses.filterNotNull().filter {
            it.uid == currentUid
        }

        return currentProcesses.map { processInfo ->
            CrashlyticsReport.Session.Event.Application.ProcessInfo.builder()
                .setProcessName(processInfo.processName)
                .setPid(processInfo.pid)
                .setImportance(processInfo.importance)
                .setDefaultProcess(processInfo.processName == currentProcessName)
                .build()
        }
    }

    fun getCurrentProcessInfo(context: Context): CrashlyticsReport.Session.Event.Application.ProcessInfo {
        val currentPid = Process.myPid()
        val currentProcess = getRunningProcesses(context).firstOrNull { it.pid == currentPid }
        // The fallback keeps importance 0 and default false from buildProcessInfo's defaults.
        return currentProcess ?: buildProcessInfo(getCurrentProcessName(), currentPid)
    }

    fun getCurrentProcessName(): String =
        if (Build.VERSION.SDK_INT >= 33) {
            Process.myProcessName()
        } else if (Build.VERSION.SDK_INT >= 28) {
            // Before API 33 this falls back to an empty string when no name is returned.
            Application.getProcessName() ?: ""
        } else {
            // Application.getProcessName does not exist before API 28.
            ""
        }

}
