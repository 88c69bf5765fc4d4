/*
 * Answers calls from the Flutter side on a fixed method channel with small device and app queries:
 * free internal disk space, whether a media item's video is supported, the target SDK level, a
 * build string, and preparing native logs. Attaching to the engine stores the application context,
 * the handler and the binding, and detaching clears them, so calls only work between the two. Log
 * preparation runs logcat and writes its output to a temp file. It then copies only the newest
 * bytes, starting at a line, into the cache log file before flushing the file logger. The
 * companion also resolves asset or plain paths through the last attached binding.
 */
package app.plugin

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.TextUtils
import asset.AssetFileResolver
import com.renvivel.yce.Globals
import com.pf.common.utility.Logger
import com.pf.common.utility.SizeUnit
import base.AppContextHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import media.VideoSupportChecker
import com.pf.common.utility.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.TimeUnit

class MiscUtilsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /** The MethodChannel that will the communication between Flutter and native Android
     *
     * This local reference serves to register the plugin with the Flutter Engine and unregister it
     * when the Flutter Engine is detached from the Activity
     */
    private var channel: MethodChannel? = null

    /**
     * Set on attach and null after detach; the video check then receives null, and the SDK version
     * query replies null.
     */
    private var context: Context? = null

    /**
     * Posts to the main looper so a reply is sent on the platform thread; each call creates a new
     * Handler.
     */
    private fun runOnMainThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("MiscUtilsPlugin", "[MiscUtilsPlugin][onAttachedToEngine]")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/misc_utils")
        channel?.setMethodCallHandler(this)
        // Stored in the companion so resolvePath can reach Flutter assets without an instance.
        pluginBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("MiscUtilsPlugin", "[MiscUtilsPlugin][onDetachedFromEngine]")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null

        // Only the binding this instance stored is cleared, so a binding stored by a later attach
        // stays in place.
        if (pluginBinding === binding) {
            pluginBinding = null
        }
    }

    override fun onMethodCall(
        call: io.flutter.plugin.common.MethodCall,
        result: io.flutter.plugin.common.MethodChannel.Result
    ) {
        Logger.debug("MiscUtilsPlugin", "[MiscUtilsPlugin][onMethodCall] " + call.method)
        when (call.method) {
            "getBuildRevision" -> {
                // Replies with a fixed string; nothing is looked up.
                result.success("118291432")
            }
            "getInternalFreeDiskSpaceInBytes" -> {
                // DataDirectory
                val path = Environment.getDataDirectory().path
                // The value is -1 when both ways of reading free space fail, so Dart receives -1
                // rather than a channel error.
                val freeSpace = getFreeDiskSpaceInBytes(path)
                result.success(freeSpace)
            }
            "isVideoSupported" -> {
                // Any throw, including one from reading arguments, becomes a channel error whose
                // code is the exception class name.
                try {
                    val id = call.argument<String>("id")
                    val displayName = call.argument<String>("displayName")
                    val relativePath = call.argument<String>("relativePath")
                    // Joins the two arguments with a slash, e.g. relativePath "DCIM/Camera" and
                    // displayName "a.mp4" give "DCIM/Camera/a.mp4"; id is passed separately.
                    val fileName = "$relativePath/$displayName"

                    val isVideoSupported = VideoSupportChecker.isVideoSupported(context, id, fileName)

                    // The check itself runs on the calling thread, and only the reply is posted to
                    // the main thread.
                    runOnMainThread { replyBoolean(result, isVideoSupported) }
                } catch (t: Throwable) {
                    runOnMainThread { replyError(result, t) }
                }
            }
            "getTargetSdkVersion" -> {
                // A null context or null info gives a null reply; otherwise the SDK level is sent
                // as a decimal string.
                @Suppress("DEPRECATION") result.success(context?.applicationContext?.applicationInfo?.targetSdkVersion?.toString())
            }
            "prepareNativeLog" -> {
                // logcat is written first, then the file logger is flushed; failures in either are
                // logged or swallowed, so this call always replies null.
                dumpLogcat()
                try {
                    Globals.getFileLogger()?.flush()
                } catch (_: Throwable) {
                }
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Tries StatFs available bytes first, which counts the free bytes applications may use, then
     * falls back to File.usableSpace.
     */
    private fun getFreeDiskSpaceInBytes(path: String): Long {
        return try {
            val stat = StatFs(path)
            val availableBytes = stat.availableBytes
            Logger.debug(
                "MiscUtilsPlugin",
                "[getFreeDiskSpaceInBytes] availableBytes=${
                    String.format(
                        Locale.US, "%,d", availableBytes
                    )
                }, path=$path"
            )
            availableBytes
        } catch (t: Throwable) {
            Logger.error("MiscUtilsPlugin", "[getFreeDiskSpaceInBytes] get stat free space failed. $path", t)
            return try {
                val usableSpace = File(path).usableSpace
                Logger.debug(
                    "MiscUtilsPlugin",
                    "[getFreeDiskSpaceInBytes] usableSpace=${
                        String.format(
                            Locale.US, "%,d", usableSpace
                        )
                    }, path=$path"
                )
                usableSpace
            } catch (t: Throwable) {
                // -1 marks that neither source could be read.
                Logger.error("MiscUtilsPlugin", "[getFreeDiskSpaceInBytes] get file free space failed. $path", t)
                -1
            }
        }
    }

    /**
     * Finds the position right AFTER the first '\n' byte in range [start, end),
     * so the remaining bytes from the returned position are aligned to a line boundary.
     *
     * Example:
     *   [Historical data, ...]\n
     *   [Latest data]"
     *                ↑
     *           Return this position
     * */
    private fun findLineEnd(file: RandomAccessFile, start: Long, end: Long): Long {
        // Already at the start of the file, or empty range
        if (start < 1 || start >= end) {
            // A start of 0 needs no alignment, because the kept data then begins at the file's
            // first line; an empty range returns start unchanged.
            return start
        }

        // Reads 1 KB chunks and never reads past end, so scanning costs at most ceil((end - start)
        // / 1024) reads.
        val buffer = ByteArray(1024)
        var position = start

        file.seek(position)
        while (position < end) {
            val toRead = minOf(1024L, end - position).toInt()
            val bytesRead = file.read(buffer, 0, toRead)
            if (bytesRead <= 0) {
                break
            }

            for (i in 0 until bytesRead) {
                if (buffer[i] == '\n'.code.toByte()) {
                    // For example, with start = 100 and the first '\n' at index 7 of the first
                    // chunk, this returns 108, the first byte of the next line.
                    return position + i + 1
                }
            }

            position += bytesRead
        }

        // With no newline in range, or when a read hits end of file, end is returned and nothing
        // is kept.
        return end
    }

    private fun dumpLogcat() {
        val dir = try {
            // Logs go in PFLog/Android/ under the app's cache directory, which is created if
            // absent; the path keeps its trailing separator.
            val path = AppContextHolder.getContext().cacheDir.toString() + File.separator + "PFLog" + File.separator + "Android" + File.separator
            val folder = File(path)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            path
        } catch (e: Throwable) {
            Logger.error("MiscUtilsPlugin", "[dumpLogcat] Create Folder Fail!", e)
            return
        }

        val process = try {
            // -d dumps the current log buffer and exits; -v time prefixes each line with a
            // timestamp.
            Runtime.getRuntime().exec("logcat -d -v time")
        } catch (e: Throwable) {
            Logger.error("MiscUtilsPlugin", "[dumpLogcat] Exec Logcat Fail!", e)
            return
        }

        val logcatFile = File(dir, "logcat.log")
        val tempFile = File(dir, "logcat.log.tmp")

        try {
            try {
                // Old outputs are removed first because createNewFile returns false when the file
                // already exists.
                if (logcatFile.exists()) {
                    logcatFile.delete()
                }
                if (tempFile.exists()) {
                    tempFile.delete()
                }

                if (!logcatFile.createNewFile()) {
                    Logger.error("MiscUtilsPlugin", "[dumpLogcat] Create File Fail!")
                    return
                }

                if (!tempFile.createNewFile()) {
                    Logger.error("MiscUtilsPlugin", "[dumpLogcat] Create Temp File Fail!")
                    return
                }

                // The whole dump goes to the temp file first, because its size is only known after
                // logcat has finished writing.
                process.inputStream.use { inputStream ->
                    tempFile.outputStream().use { outputStream ->
                        FileUtils.copyStream(inputStream, outputStream, false)
                    }
                }
                // Keep only the most recent bytes up to the limit, starting at a line boundary
                RandomAccessFile(tempFile, "r").use { file ->
                    val end = file.length()
                    // A 7 MB dump with a 5 MB limit gives start = 2 MB; a 3 MB dump gives start 0
                    // and is copied whole.
                    val start = (end - logSizeLimit).coerceAtLeast(0)
                    // Moves start to the beginning of the next full line so the kept log does not
                    // open mid-line.
                    val validStart = findLineEnd(file, start, end)
                    val copiedBytes = end - validStart
                    file.seek(validStart)
                    FileOutputStream(logcatFile).use { outputStream ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = file.read(buffer)
                            if (read <= 0) {
                                break
                            }
                            outputStream.write(buffer, 0, read)
                        }
                    }
                    // validStart > 0 means bytes were dropped; a start of 0 means the whole dump
                    // was kept.
                    if (validStart > 0) {
                        Logger.warn("MiscUtilsPlugin", "[dumpLogcat] logcat truncated, kept most recent $copiedBytes bytes (limit=$logSizeLimit)")
                    } else {
                        Logger.debug("MiscUtilsPlugin", "[dumpLogcat] dumpLogcat success ($dir), bytes=$copiedBytes")
                    }
                }
            } catch (e: Throwable) {
                Logger.error("MiscUtilsPlugin", "[dumpLogcat] Write File Exception!", e)
                return
            }
        } finally {
            // All three process streams are closed before waiting for exit, and each close failure
            // is ignored.
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
            runCatching { process.outputStream.close() }
            try {
                // Waits at most one second for logcat to exit, then asks it to stop and forces it
                // if it is still alive.
                if (!process.waitFor(1, TimeUnit.SECONDS)) {
                    process.destroy()
                    if (process.isAlive) {
                        process.destroyForcibly()
                    }
                }
            } catch (e: Throwable) {
                // If waiting throws, the same stop sequence runs; if that throws too, the temp
                // file is removed and that error is rethrown.
                try {
                    process.destroy()
                    if (process.isAlive) {
                        process.destroyForcibly()
                    }
                } catch (e: Throwable) {
                    runCatching {
                        if (tempFile.exists()) {
                            tempFile.delete()
                        }
                    }
                    throw e
                }
            }
            // The temp file is removed on every normal path, including the early returns after a
            // create failure.
            runCatching {
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; it is written on attach and cleared only by the detach that
         * passes the same binding.
         */
        var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null
            private set

        /**
         * Upper bound on the bytes kept in logcat.log, measured in SizeUnit.MBS.
         */
        private val logSizeLimit = SizeUnit.MBS.toBytes(5)

        private fun replyBoolean(result: MethodChannel.Result, value: Boolean) {
            result.success(value)
        }

        private fun replyError(result: MethodChannel.Result, throwable: Throwable) {
            // canonicalName is null for anonymous or local classes, so the binary name is used for
            // those.
            val errorCode = throwable.javaClass.canonicalName ?: throwable.javaClass.name
            result.error(errorCode, throwable.localizedMessage, null)
        }

        /**
         * "asset" maps a Flutter asset subpath to a file path through the current binding and
         * gives null when none is attached; "path" returns assetPath unchanged; any other source
         * gives null.
         */
        fun resolvePath(assetSource: String, assetPath: String): String? {
            when {
                TextUtils.equals(assetSource, "asset") -> {
                    return pluginBinding?.let { binding ->
                        @Suppress("NAME_SHADOWING") val assetPath =
                            binding.flutterAssets.getAssetFilePathBySubpath(assetPath)
                        AssetFileResolver.resolveFilePath(binding.applicationContext, assetPath!!)
                    }
                }
                TextUtils.equals(assetSource, "path") -> {
                    return assetPath
                }
            }
            return null
        }
    }
}
