/*
 * The CPU's top clock: the highest cpuinfo_max_freq (kHz) among the cores under
 * /sys/devices/system/cpu, 0 when none can be read.
 */
package app.system

import java.io.File

class CpuInfo {
    fun maxFrequency(): Long {
        val cores = File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) } ?: return 0L
        return cores.mapNotNull { core ->
            runCatching { File(core, "cpufreq/cpuinfo_max_freq").readText().trim().toLong() }.getOrNull()
        }.maxOrNull() ?: 0L
    }
}
