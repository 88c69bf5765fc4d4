/*
 * Bridges a Flutter engine to native video playback: Dart calls arrive on one method channel and
 * are routed by method name to handlers that create textures, set up VideoPlayer instances,
 * control playback, export clips, make thumbnails and inspect media. Each texture id keys three
 * maps (surface textures, per-texture progress event channels and players), so "getTextureId" must
 * run before "initAsset" and the playback calls for that id. Most calls move to a single
 * background thread and reply through a wrapper that posts back to the main thread. Thumbnail work
 * goes further, onto a processor-sized pool. Detaching from the engine releases every player and
 * texture, and an activity lifecycle observer pauses playing players on pause and resumes them on
 * resume.
 */
package app.videoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.video.DecoderException
import app.video.ErrorCodeException
import app.video.VideoPlayer
import com.pf.common.utility.Logger
import util.ColorFormatHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.AppContextHolder
import app.concurrent.ThreadFactories

/**
 * One instance is the stream handler for every per-texture event channel, so onListen and onCancel
 * can tell textures apart only by the Int argument that Dart sends.
 */
class VideoPlayerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, StreamHandler {

    companion object {
        private const val TAG = "PfVideoPlayerPlugin"

        /**
         * Dart must open its method channel with exactly this name, or no call reaches
         * onMethodCall.
         */
        private const val CUSTOM_CHANNEL = "pf_flutter_video_player"

        /**
         * The surface id is appended with no separator, so a surface with id 5 gets its progress
         * events on "pf_flutter_video_player_progress5".
         */
        private const val CUSTOM_CHANNEL_PROGRESS = "pf_flutter_video_player_progress"

        /**
         * It lives in the companion, so every plugin instance shares it. Coroutines launched here
         * start on the main thread, which is where SafeMethodResult delivers channel replies.
         */
        private val pluginScope = CoroutineScope(Dispatchers.Main + Job())

        /**
         * The pool has one thread, so every non-inline method call runs one at a time, in the
         * order onMethodCall launched it.
         */
        private val pluginDispatcher =
            ScheduledThreadPoolExecutor(
                1,
                ThreadFactories.named("PfVideoPlayerPlugin_Executor")
            ).apply {
                // When idle for 30 seconds the single thread is allowed to exit, and the next task
                // starts a fresh one. The pool never grows beyond that one thread.
                setKeepAliveTime(30L, TimeUnit.SECONDS)
                maximumPoolSize = 1
                allowCoreThreadTimeOut(true)
            }.asCoroutineDispatcher()

        /**
         * Set on every engine attach and shared through the companion, so it holds the application
         * context of the most recently attached engine. Reading it before any attach throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var context: Context

        fun applicationContext(): Context = context
    }

    /**
     * Kept because createTexture needs it to open a per-texture EventChannel.
     */
    private var binaryMessenger: BinaryMessenger? = null
    private var methodChannel: MethodChannel? = null
    private var textureRegistry: TextureRegistry? = null
    /**
     * Keyed by the Int form of the registry id. It holds both main surfaces and compare surfaces,
     * and initAsset looks up both kinds here.
     */
    private var surfaceTextures = mutableMapOf<Int, TextureRegistry.SurfaceTextureEntry>()
    /**
     * Only main textures get an event channel. Compare surfaces made in createTexture are never
     * added here.
     */
    private var eventChannels = mutableMapOf<Int, EventChannel>()
    /**
     * Only main textures get a player. A compare texture has a surface but no entry here.
     */
    private var players = mutableMapOf<Int, VideoPlayer>()
    /**
     * resolveSourcePath needs this for asset lookups and returns null once it is cleared on
     * detach. needTranscode also passes it to getVideoInfo.
     */
    private var flutterPluginBinding: FlutterPluginBinding? = null

    /**
     * Written on the main thread by the attach and detach hooks and read by initAsset on the
     * background dispatcher, so the flag is volatile.
     */
    @Volatile
    private var detached = false

    // Methods that are dispatched synchronously on the calling thread
    private val inlineMethods = setOf("getTextureId", "clear", "cancelExport")

    /**
     * This pool is separate from pluginDispatcher, so several thumbnail jobs can run in parallel
     * without holding up the serialized call queue.
     */
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // Cleared here so that an instance attached again does not keep reporting "engine already
        // detached" from initAsset.
        detached = false
        binaryMessenger = binding.binaryMessenger
        context = binding.applicationContext
        methodChannel = MethodChannel(binaryMessenger!!, CUSTOM_CHANNEL)
        methodChannel!!.setMethodCallHandler(this)
        textureRegistry = binding.textureRegistry
        flutterPluginBinding = binding
    }

    /**
     * Handlers are removed first so no new calls or listens arrive while players and surfaces are
     * released.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        for (e in eventChannels.values) {
            e.setStreamHandler(null)
        }
        eventChannels.clear()
        // Set before the maps are emptied. A queued initAsset that then finds no player answers
        // "engine already detached" instead of throwing.
        detached = true
        for (p in players.values) {
            p.release()
        }
        players.clear()
        for (s in surfaceTextures.values) {
            s.release()
        }
        surfaceTextures.clear()
        textureRegistry = null
        flutterPluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Local to this attachment and shared only by the observer lambda. It remembers which
        // players the last ON_PAUSE stopped, keyed by texture id.
        val pausedPlayers: MutableMap<Int, VideoPlayer> = mutableMapOf()
        (binding.lifecycle as HiddenLifecycleReference).lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    // A remembered player is resumed unless its isPlaying() already reports true
                    // at resume time. The map is then cleared so a later resume does not act on the
                    // same players again.
                    Lifecycle.Event.ON_RESUME -> {
                        for (p in pausedPlayers.values) {
                            if (!p.isPlaying()) {
                                p.play()
                            }
                        }
                        pausedPlayers.clear()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        // Only players playing at pause time are recorded. A player the user had
                        // already paused stays paused after resume.
                        for ((k, p) in players) {
                            if (p.isPlaying()) {
                                pausedPlayers[k] = p
                                p.pause()
                            }
                        }
                    }
                    // All other lifecycle events are ignored. The when is exhaustive over
                    // Lifecycle.Event, so every branch must be listed.
                    Lifecycle.Event.ON_CREATE -> {}
                    Lifecycle.Event.ON_START -> {}
                    Lifecycle.Event.ON_STOP -> {}
                    Lifecycle.Event.ON_DESTROY -> {}
                    Lifecycle.Event.ON_ANY -> {}
                }
            }
        )
    }

    /**
     * None of these hooks removes the observer added in onAttachedToActivity or registers a new
     * one.
     */
    override fun onDetachedFromActivity() {}
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // These methods run inline
        if (call.method in inlineMethods) {
            dispatchMethodCall(call, result)
            return
        }
        // Heavy methods run on background thread via plugin dispatcher. A handler that throws, as
        // on a missing or mistyped argument, is answered with an error named by the exception's
        // class, so the shared scope keeps running later calls.
        pluginScope.launch {
            try {
                withContext(pluginDispatcher) {
                    dispatchMethodCall(call, result)
                }
            } catch (e: Exception) {
                result.error(e::class.java.canonicalName, e.localizedMessage, null)
            }
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        // Dart passes the texture id as the listen argument. A non-Int argument, or an id with no
        // player, leaves every sink untouched.
        when (arguments) {
            is Int -> {
                val p: VideoPlayer? = players[arguments]
                p?.setEventSink(sink)
            }
            else -> {
                // This goes to standard output, not through Logger.
                println("missing texture id to listen events")
            }
        }
    }

    /**
     * Clearing the sink with null detaches the player from Dart's listener for that texture.
     */
    override fun onCancel(arguments: Any?) {
        when (arguments) {
            is Int -> {
                val p: VideoPlayer? = players[arguments]
                p?.setEventSink(null)
            }
            else -> {
                println("missing texture id to cancel events")
            }
        }
    }

    /**
     * Handlers on pluginDispatcher may reply from a background thread. Each reply is relaunched on
     * pluginScope, so it reaches the channel on the main thread, after whatever main-thread work
     * is already queued.
     */
    private class SafeMethodResult(private val originalResult: MethodChannel.Result) :
        MethodChannel.Result {
        override fun success(result: Any?) {
            pluginScope.launch {
                originalResult.success(result)
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            pluginScope.launch {
                originalResult.error(errorCode, errorMessage, errorDetails)
            }
        }

        override fun notImplemented() {
            pluginScope.launch {
                originalResult.notImplemented()
            }
        }
    }

    /**
     * Every thumbnail error helper uses the same code "generate_thumbnail_failed". Dart can tell
     * the cases apart only by the message text.
     */
    private fun replyEmptyVideoError(result: MethodChannel.Result) {
        result.error("generate_thumbnail_failed", "video is null or empty", null)
    }

    private fun replyEmptyList(result: MethodChannel.Result) {
        result.success(emptyList<Any>())
    }

    private fun replyMediaNotFound(result: MethodChannel.Result, id: String?) {
        result.error("generate_thumbnail_failed", "cannot find media from id: $id", null)
    }

    private fun replySuccess(result: MethodChannel.Result, thumbnail: Any?) {
        result.success(thumbnail)
    }

    private fun replyThumbnailError(
        result: MethodChannel.Result,
        exception: Exception,
    ) {
        // The message falls back to toString() when the exception has no localized message, so it
        // is never null.
        result.error("generate_thumbnail_failed", exception.localizedMessage ?: exception.toString(), null)
    }

    private fun replyNullResult(result: MethodChannel.Result) {
        result.success(null)
    }

    /**
     * Same reply as replyNullResult. generateThumbnailsWorker uses it when
     * ColorFormatHelper.generateThumbnails returns null.
     */
    private fun replyNullResultLater(result: MethodChannel.Result) {
        result.success(null)
    }

    private fun replyList(result: MethodChannel.Result, thumbnails: List<*>) {
        result.success(thumbnails)
    }

    private fun replyThumbnailsError(
        result: MethodChannel.Result,
        exception: Exception,
    ) {
        result.error("generate_thumbnail_failed", exception.localizedMessage ?: exception.toString(), null)
    }

    private fun replyThumbnailFailure(
        result: MethodChannel.Result,
        exception: Exception,
    ) {
        result.error("generate_thumbnail_failed", exception.localizedMessage ?: exception.toString(), null)
    }

    private fun replyThumbnailsFailure(
        result: MethodChannel.Result,
        exception: Exception,
    ) {
        result.error("generate_thumbnail_failed", exception.localizedMessage ?: exception.toString(), null)
    }

    /**
     * needTranscode validation errors use code "fail" and prefix the reason with
     * "[needTranscode]".
     */
    private fun replyNeedTranscodeError(result: MethodChannel.Result, reason: String) {
        result.error("fail", "[needTranscode] $reason", null)
    }

    /**
     * Maps a Dart source descriptor to a playable string. With "asset", the asset subpath goes
     * through Flutter's asset lookup and then ColorFormatHelper.resolveAssetFile. With "path", a
     * value starting with "content:" is returned as is, and any other value goes through
     * toFilePath. Any other type, or an asset lookup after detach, returns null.
     */
    private fun resolveSourcePath(sourceType: String?, sourcePath: String): String? {
        if (TextUtils.equals(sourceType, "asset")) {
            val loader = flutterPluginBinding ?: return null
            val subpath = loader.flutterAssets.getAssetFilePathBySubpath(sourcePath)
            return ColorFormatHelper.resolveAssetFile(context, subpath!!)
        }
        if (TextUtils.equals(sourceType, "path")) {
            return if (sourcePath.startsWith("content:")) {
                sourcePath
            } else {
                ColorFormatHelper.toFilePath(sourcePath)
            }
        }
        return null
    }

    /**
     * Creates a fresh Handler on the main looper for each post. Thumbnail results passed in are
     * already SafeMethodResult, so their replies make two main-thread hops before reaching the
     * channel.
     */
    private fun runOnMainThread(r: Runnable) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(r)
    }

    private fun dispatchMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The wrapped result goes to the background handlers. The two inline methods receive the
        // raw result because they already run on the main thread.
        val safeResult = SafeMethodResult(result)
        when (call.method) {
            "getTextureId" -> {
                createTexture(call, result)
            }
            "clear" -> {
                resetPlayer(call, result)
            }
            "export" -> {
                // "export" and "exportWithAbsolutePath" share one handler and take the same
                // argument map.
                exportVideo(call, safeResult)
            }
            "exportWithAbsolutePath" -> {
                exportVideo(call, safeResult)
            }
            "initAsset" -> {
                initAsset(call, safeResult)
            }
            "play" -> {
                startPlayer(call, safeResult)
            }
            "pause" -> {
                pausePlayer(call, safeResult)
            }
            "seek" -> {
                seekPlayer(call, safeResult)
            }
            "setLoop" -> {
                setLoop(call, safeResult)
            }
            "mute" -> {
                setMuted(call, safeResult)
            }
            "cancelExport" -> {
                cancelExport(call, safeResult)
            }
            "getVideoInfoByPath" -> {
                getVideoInfoByPath(call, safeResult)
            }
            "getThumb" -> {
                getThumbnail(call, safeResult)
            }
            "getThumbnailsByCodec" -> {
                getThumbnailsByCodec(call, safeResult)
            }
            "needTranscode" -> {
                needTranscode(call, safeResult)
            }
            "isVideoCodecSupported" -> {
                isVideoCodecSupported(call, safeResult)
            }
            else -> {
                // Any method name not listed replies notImplemented, on the main thread via the
                // wrapper.
                safeResult.notImplemented()
            }
        }
    }

    private fun getThumbnail(call: MethodCall, result: MethodChannel.Result) {
        // Missing numeric arguments default to 0 and a missing type defaults to "path". How
        // ColorFormatHelper treats those zeros decides the thumbnail size, time and quality.
        try {
            val source = call.argument<String>("video")
            val sourceType = call.argument<String>("type") ?: "path"
            val format = call.argument<Int>("format") ?: 0
            val maxh = call.argument<Int>("maxh") ?: 0
            val maxw = call.argument<Int>("maxw") ?: 0
            val timeMs = call.argument<Int>("timeMs") ?: 0
            val quality = call.argument<Int>("quality") ?: 0
            // A null or empty source replies with an error right away and never reaches the
            // executor.
            if (source == null || source.isEmpty()) {
                runOnMainThread { replyEmptyVideoError(result) }
                return
            }
            executor.execute {
                generateThumbnailWorker(sourceType, source, maxh, maxw, timeMs, format, quality, result)
            }
        } catch (e: Exception) {
            runOnMainThread { replyThumbnailFailure(result, e) }
        }
    }

    private fun getThumbnailsByCodec(call: MethodCall, result: MethodChannel.Result) {
        try {
            val source = call.argument<String>("video")
            val sourceType = call.argument<String>("type") ?: "path"
            val maxh = call.argument<Int>("maxh") ?: 0
            val maxw = call.argument<Int>("maxw") ?: 0
            // Dart numbers may arrive as Integer or Long, so each entry is read as Number and
            // widened to Long. A missing list becomes empty.
            val timeMsList = call.argument<List<Number>>("timeMsList")?.map { it.toLong() } ?: emptyList()
            val quality = call.argument<Int>("quality") ?: 0
            // Unlike getThumbnail, a missing source or an empty time list is answered with an
            // empty list, not an error.
            if (source == null || source.isEmpty() || timeMsList.isEmpty()) {
                runOnMainThread { replyEmptyList(result) }
                return
            }
            executor.execute {
                generateThumbnailsWorker(sourceType, source, maxh, maxw, timeMsList, quality, result)
            }
        } catch (e: Exception) {
            runOnMainThread { replyThumbnailsFailure(result, e) }
        }
    }

    private fun generateThumbnailWorker(
        sourceType: String?,
        source: String,
        maxh: Int,
        maxw: Int,
        timeMs: Int,
        format: Int,
        quality: Int,
        result: MethodChannel.Result,
    ) {
        try {
            var resolvedSource = source
            // Only "mediaId" sources are resolved here, to a media URI string. Other types are
            // passed to generateThumbnail unchanged, without resolveSourcePath.
            if (TextUtils.equals(sourceType, "mediaId")) {
                val uri = ColorFormatHelper.resolveMediaUri(source)
                if (uri == null) {
                    // An unknown media id is an error that carries the id, whereas the plural
                    // worker answers null in the same case.
                    runOnMainThread { replyMediaNotFound(result, source) }
                    return
                }
                resolvedSource = uri.toString()
            }
            val thumbnail = ColorFormatHelper.generateThumbnail(
                context,
                resolvedSource,
                format,
                maxh,
                maxw,
                timeMs,
                quality
            )
            runOnMainThread { replySuccess(result, thumbnail) }
        } catch (e: Exception) {
            runOnMainThread { replyThumbnailError(result, e) }
        }
    }

    private fun generateThumbnailsWorker(
        sourceType: String?,
        source: String,
        maxh: Int,
        maxw: Int,
        timeMsList: List<Long>,
        quality: Int,
        result: MethodChannel.Result,
    ) {
        try {
            // A "mediaId" that cannot be resolved replies null. Other types go through
            // resolveSourcePath and fall back to the raw source when that returns null, for
            // example for an unknown type or an asset after detach.
            val resolvedSource = if (TextUtils.equals(sourceType, "mediaId")) {
                val uri = ColorFormatHelper.resolveMediaUri(source)
                if (uri == null) {
                    runOnMainThread { replyNullResult(result) }
                    return
                }
                uri.toString()
            } else {
                resolveSourcePath(sourceType, source) ?: source
            }
            val thumbnails =
                ColorFormatHelper.generateThumbnails(context, resolvedSource, maxh, maxw, timeMsList, quality)
            // A null from generateThumbnails is answered as a null success, not an error.
            if (thumbnails == null) {
                runOnMainThread { replyNullResultLater(result) }
                return
            }
            runOnMainThread { replyList(result, thumbnails) }
        } catch (e: Exception) {
            runOnMainThread { replyThumbnailsError(result, e) }
        }
    }

    private fun resetPlayer(call: MethodCall, result: MethodChannel.Result) {
        // The argument is the bare texture id, not a map. An id with no player still replies true.
        val t = call.arguments as? Int ?: throw IllegalStateException("textureId can't not be null")
        val p: VideoPlayer? = players[t]
        p?.reset()
        return result.success(true)
    }

    private fun seekPlayer(call: MethodCall, result: MethodChannel.Result) {
        // Dart sends milliseconds and the player receives microseconds, so 1500 ms becomes
        // 1,500,000. The reply is left to VideoPlayer.seekTo, which receives the result.
        val args: Map<String?, Any?> = call.arguments<Map<String?, Any?>>()!!
        val t = args["textureId"] as? Int ?: throw IllegalStateException("textureId can't not be null")
        val m = args["milliseconds"] as? Number ?: throw IllegalStateException("milliseconds can't not be null")
        val p: VideoPlayer? = players[t]
        p?.seekTo((m.toLong() * 1000), result)
    }

    private fun setMuted(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments<Map<String?, Any?>>()!!
        val t = args["textureId"] as? Int ?: throw IllegalStateException("textureId can't not be null")
        // A non-Boolean isMuted throws before any player is touched.
        val v = args["isMuted"] as? Boolean ?: throw IllegalStateException("isMuted can't be null")
        val p: VideoPlayer? = players[t]
        p?.setMuted(v)
        return result.success(true)
    }

    /**
     * The arguments are ignored and the reply is always true. No looping state is changed on any
     * player.
     */
    private fun setLoop(call: MethodCall, result: MethodChannel.Result) {
        return result.success(true)
    }

    private fun pausePlayer(call: MethodCall, result: MethodChannel.Result) {
        // As with resetPlayer, the argument is the bare texture id, and an id with no player still
        // replies true.
        val t = call.arguments as? Int ?: throw IllegalStateException("textureId can't not be null")
        val p: VideoPlayer? = players[t]
        p?.pause()
        return result.success(true)
    }

    private fun startPlayer(call: MethodCall, result: MethodChannel.Result) {
        val t = call.arguments as? Int ?: throw IllegalStateException("textureId can't not be null")
        val p: VideoPlayer? = players[t]
        p?.play()
        return result.success(true)
    }

    private fun cancelExport(call: MethodCall, result: MethodChannel.Result) {
        // The texture id selects which player's export is cancelled. The reply does not wait for
        // the export to stop.
        val t = call.arguments as? Int ?: throw IllegalStateException("textureId can't not be null")
        val p: VideoPlayer? = players[t]
        p?.cancelExport()
        return result.success(true)
    }

    private fun exportVideo(call: MethodCall, result: MethodChannel.Result) {
        // The required keys throw IllegalStateException before the try block, so those failures
        // are not turned into channel errors here.
        val args: Map<String?, Any?> = call.arguments<Map<String?, Any?>>()!!
        val t = args["textureId"] as? Int ?: throw IllegalStateException("textureId can't not be null")
        val videoPath = args["source"] as? String ?: throw IllegalStateException("source can't not be null")
        // startTime and endTime are seconds as Double and are passed in microseconds, so 1.5 s
        // becomes 1,500,000.0. An Int sent from Dart fails the Double cast and throws.
        val startTime = args["startTime"] as? Double ?: throw IllegalStateException("startTime can't not be null")
        val endTime = args["endTime"] as? Double ?: throw IllegalStateException("endTime can't not be null")
        val savePath = args["outputPath"] as? String ?: throw IllegalStateException("outputPath can't not be null")
        // targetFps is a Double that is truncated when passed on, so 29.97 becomes 29. minFps is
        // truncated the same way.
        val fps = args["targetFps"] as? Double
        var bitrate = args["targetBitrate"] as? Int
        val decoderTimeoutSec = args["decodeTimeoutSec"] as? Int
        val decoderOpenGLTimeoutSec = args["openGLDecodeTimeoutSec"] as? Int
        val minFps = (args["minFps"] as? Number)?.toDouble()
        val maxResolution = (args["maxResolution"] as? Number)?.toInt()
        val minResolution = (args["minResolution"] as? Number)?.toInt()
        // Defaults when absent: audio kept, preview stopped during export, output forced to SDR.
        val removeAudio = (args["removeAudio"] as? Boolean) ?: false
        val stopPreviewVideo = (args["stopPreviewVideo"] as? Boolean) ?: true
        val forceSdr = (args["forceSdr"] as? Boolean) ?: true
        try {
            val videoDstFile = File(savePath)
            // A savePath with no directory part gives a null parentFile, and the !! throws. The
            // Throwable branch below reports that.
            videoDstFile.parentFile!!.mkdirs()
            val p: VideoPlayer? = players[t]
            if (p != null) {
                p.export(
                    context,
                    videoPath,
                    savePath,
                    startTime * 1000000.0,
                    endTime * 1000000.0,
                    fps?.toInt(),
                    minFps?.toInt(),
                    bitrate,
                    maxResolution,
                    minResolution,
                    decoderTimeoutSec,
                    decoderOpenGLTimeoutSec,
                    removeAudio,
                    stopPreviewVideo,
                    forceSdr
                )
            }
            return result.success(true)
        } catch (e: app.video.export.ExportDecoderException) {
            Logger.error(TAG, "export failed: decoder resource exhausted", e)
            // The codec code is sent both as a number and as unsigned hex, so a code of
            // -2147483648 appears as "0x80000000".
            result.error(
                "export_video_decoder_resource_exhausted",
                e.message,
                mapOf(
                    "reason" to "export_video_decoder_resource_exhausted",
                    "codecErrorCode" to e.code,
                    "codecErrorHex" to "0x${e.code.toUInt().toString(16)}",
                    "suggestion" to "The device may not support playback preview and export at the same time."
                )
            )
            return
        } catch (e: app.video.export.ExportInitException) {
            Logger.error(TAG, "export init failed", e)
            result.error(
                "export_video_init_failed",
                e.message,
                mapOf("reason" to "export_video_init_failed")
            )
            return
        } catch (e: Throwable) {
            Logger.error(TAG, "export failed", e)
            // The error code is the exception's canonical class name, so Dart sees, for example,
            // "java.lang.NullPointerException".
            return result.error(e::class.java.canonicalName, e.localizedMessage, null)
        }
    }

    private fun initAsset(call: MethodCall, result: MethodChannel.Result) {
        val args: Map<String?, Any?> = call.arguments<Map<String?, Any?>>()!!
        val t = args["textureId"] as? Int ?: throw IllegalStateException("textureId can't not be null")
        val compareTextureId = args["compareTextureId"] as? Int ?: throw IllegalStateException("compareTextureId can't not be null")
        // sourceType and source are parallel lists. Entry 0 is the main video and the optional
        // entry 1 is the compare video.
        val sourceType = args["sourceType"] as? List<Any> ?: throw IllegalStateException("sourceType can't not be null")
        val source = args["source"] as? List<Any> ?: throw IllegalStateException("source can't not be null")
        val videoPlayer = players[t]
        // A missing player after detach gets a channel error. A missing player while still
        // attached throws from the next line instead.
        if (videoPlayer == null && detached) {
            return result.error("fail", "engine already detached", null)
        }
        val p: VideoPlayer = videoPlayer ?: throw IllegalStateException("player is null for $t")
        val hasSpeedInfo = args["speed"] is Double
        val sourcePath = resolveSourcePath(sourceType[0].toString(), source[0].toString())
        val sourcePath2 = if (source.size > 1) {
            resolveSourcePath(sourceType[1].toString(), source[1].toString())
        } else {
            null
        }
        // Only the main source must resolve. A compare source that resolves to null is left out of
        // the list passed to setup.
        if (sourcePath == null) {
            Logger.error(
                TAG,
                "initAsset: video source could not be resolved, sourceType: $sourceType"
            )
            return result.error("fail", "Video source could not be resolved.", null)
        }
        val paths = mutableListOf<String>()
        paths.add(sourcePath)
        if (sourcePath2 != null) {
            paths.add(sourcePath2)
        }
        try {
            // The main texture must already exist from "getTextureId", or the !! throws and the
            // generic catch reports it.
            val surfaceTextureEntry = surfaceTextures[t]!!
            val surfaceTexture: SurfaceTexture = surfaceTextureEntry.surfaceTexture()
            // A compareTextureId of -1 means no compare surface. Any other id must have been
            // created by createTexture.
            val compareTexture = if (compareTextureId == -1) null else surfaceTextures[compareTextureId]!!.surfaceTexture()
            p.setup(context, paths, surfaceTexture, compareTexture)
            Logger.debug(TAG, "info: ${p.getStatus()}")
            // waiting ready
            @Suppress("ControlFlowWithEmptyBody")
            while (!p.isReady()) {}
            // The reply waits until the player reports ready and then returns its status object.
            return result.success(p.getStatus())
        } catch (e: ErrorCodeException) {
            Logger.error(TAG, "Failed to set up player: decoder resource exhausted", e)
            result.error(
                "video_decoder_resource_exhausted",
                e.message,
                mapOf(
                    "reason" to "video_decoder_resource_exhausted",
                    "codecErrorCode" to e.code,
                    "codecErrorHex" to "0x${e.code.toUInt().toString(16)}",
                    "suggestion" to "The device may not support playback preview and export at the same time."
                )
            )
        } catch (e: DecoderException) {
            Logger.error(TAG, "Failed to set up player: decoder init failed", e)
            result.error(
                "video_decoder_init_failed",
                e.message,
                mapOf("reason" to "video_decoder_init_failed")
            )
        } catch (e: Exception) {
            // Unlike the two branches above, other failures are logged at debug level and keep the
            // exception class name as the error code.
            Logger.debug(TAG, "Failed to set up player: ${e.message}", e)
            result.error(e::class.java.canonicalName, e.localizedMessage, null)
        }
    }

    private fun getVideoInfoByPath(call: MethodCall, result: MethodChannel.Result) {
        // path and detail may be null and are passed to getVideoInfo unchanged.
        val file = call.argument<String>("path")
        val detail = call.argument<Boolean>("detail")
        val res =
            ColorFormatHelper.getVideoInfo(context, file, detail)
        result.success(res)
    }

    /**
     * A textureId of -1 asks for a new main surface with its own event channel and player. Any
     * other value is echoed back with nothing created. A compare surface is created only when
     * compareTextureId is -1 and videoNum is above 1, and it gets no player or event channel.
     */
    private fun createTexture(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments<Map<String?, Any?>>()!!
        val t = args["textureId"] as? Int ?: throw IllegalStateException("textureId can't not be null")
        val compareId = args["compareTextureId"] as? Int ?: throw IllegalStateException("textureId can't not be null")
        val videoNum = args["videoNum"] as? Int ?: throw IllegalStateException("videoNum can't not be null")
        val m: MutableMap<String, Any> = mutableMapOf()
        if (t == -1) {
            val surface = textureRegistry?.createSurfaceTexture()
            if (surface != null) {
                // The registry id is a Long, narrowed to Int for the map keys. The channel name
                // uses the full Long value.
                val textureId = surface.id().toInt()
                surfaceTextures[textureId] = surface
                m["textureId"] = textureId
                val eventChannel = EventChannel(
                    binaryMessenger,
                    "$CUSTOM_CHANNEL_PROGRESS${surface.id()}"
                )
                eventChannel.setStreamHandler(this)
                eventChannels[textureId] = eventChannel
                // An existing player under a reused id is kept, not replaced.
                if (players[textureId] == null) {
                    players[textureId] = VideoPlayer()
                }
            } else {
                result.error("fail", "video preview init failed.", null)
            }
        } else {
            m["textureId"] = t
        }
        if (compareId == -1 && videoNum > 1) {
            val compareSurface = textureRegistry?.createSurfaceTexture()
            if (compareSurface != null) {
                val id = compareSurface.id().toInt()
                surfaceTextures[id] = compareSurface
                m["compareTextureId"] = id
            } else {
                result.error("fail", "video preview init failed.", null)
            }
        }
        // For example, a call with textureId -1, compareTextureId -1 and videoNum 2 returns a map
        // holding both new ids under "textureId" and "compareTextureId".
        result.success(m)
    }

    /**
     * The video needs transcoding if any check holds: HDR (tested only when forceSdr is true), not
     * MP4 (isMp4 defaults to false, so omitting it means true), fps above targetFps or below
     * minFps, long edge above maxResolution, or short edge below minResolution.
     */
    private fun needTranscode(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        if (args == null) {
            replyNeedTranscodeError(result, "arguments must be a Map payload.")
            return
        }
        val videoPath = args["videoPath"] as? String
        if (videoPath == null) {
            replyNeedTranscodeError(result, "payload.videoPath can't be null.")
            return
        }

        val targetFps = (args["targetFps"] as? Number)?.toDouble()
        // Unlike other handlers, this one reads metadata with the AppContextHolder context and
        // passes the plugin binding along.
        val sourceMetadata = ColorFormatHelper.getVideoInfo(
            AppContextHolder.get(),
            videoPath,
            false,
            flutterPluginBinding
        )
        val sourceWidth = (sourceMetadata["width"] as? Number)?.toInt() ?: 0
        val sourceHeight = (sourceMetadata["height"] as? Number)?.toInt() ?: 0
        val sourceLongEdge = maxOf(sourceWidth, sourceHeight)
        val sourceShortEdge = minOf(sourceWidth, sourceHeight)
        val minFps = (args["minFps"] as? Number)?.toDouble()
        val maxResolution = (args["maxResolution"] as? Number)?.toInt()
        val minResolution = (args["minResolution"] as? Number)?.toInt()
        // Resolution checks are skipped when either dimension is unknown (0). For example,
        // 3840x2160 with maxResolution 1920 exceeds it, while 1280x720 with minResolution 720 is
        // not below it, because the comparison is strict.
        val exceedResolution = maxResolution != null && sourceWidth != 0 && sourceHeight != 0 && sourceLongEdge > maxResolution
        val belowMinResolution = minResolution != null && sourceWidth != 0 && sourceHeight != 0 && sourceShortEdge < minResolution

        val sourceFps = ColorFormatHelper.getVideoFps(context, videoPath)
        // Both fps checks are skipped when the source fps cannot be read (null).
        val exceedFps = targetFps != null && sourceFps != null && sourceFps > targetFps
        val belowMinFps = minFps != null && sourceFps != null && sourceFps < minFps

        val forceSdr = (args["forceSdr"] as? Boolean) ?: true
        val isHdr = forceSdr && ColorFormatHelper.isHdr(
            ColorFormatHelper.getColorInfo(context, null, videoPath)
        )
        val isMp4 = (args["isMp4"] as? Boolean) ?: false
        val needTranscode = isHdr || !isMp4 || exceedFps || belowMinFps || exceedResolution || belowMinResolution
        Logger.debug(
            TAG,
            "needTranscode=$needTranscode, isHDR=$isHdr, isMP4=$isMp4, exceedFps=$exceedFps, belowMinFps=$belowMinFps, exceedResolution=$exceedResolution, belowMinResolution=$belowMinResolution"
        )
        return result.success(needTranscode)
    }

    private fun isVideoCodecSupported(call: MethodCall, result: MethodChannel.Result) {
        val bucketId = call.argument<String>("id")
        val name = call.argument<String>("title")
        // The path is built by string concatenation. A missing relativePath or title becomes the
        // text "null" within it, by Kotlin's nullable string plus.
        val path = call.argument<String>("relativePath") + "/" + name
        val res = ColorFormatHelper.isCodecSupported(context, bucketId, path)
        result.success(res)
    }
}
