/*
 * Exposes a Flutter method channel that applies photo retouch adjustments and either pushes the
 * result into a Flutter texture or saves it to a file. Each call is launched on a coroutine scope,
 * run by dispatchMethod on a single-thread executor, and answered as success, not-implemented or
 * error. The companion holds the shared state: one AdjustRetouchController engine that keeps the
 * current settings, and one AdjustState that holds the source, preview, result and edited bitmaps.
 * The expected order is init, then setSourceImage, then the texture calls, and clear at the end;
 * calls made before init or setSourceImage return false or null.
 */
package aicolor.plugin

import android.graphics.Bitmap
import app.plugin.MiscUtilsPlugin
import app.retouch.AdjustRetouchController
import app.retouch.HslColorType
import com.pf.common.utility.Bitmaps as BitmapUtils
import com.pf.common.utility.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.concurrent.ThreadFactories
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Registers the handler on attach and removes it on detach; the engine and state live in the
 * companion, so they outlive any one attachment.
 */
class AdjustServicePlugin : FlutterPlugin {
    /**
     * Kept so that onDetachedFromEngine can unregister the handler.
     */
    private var channel: MethodChannel? = null

    /**
     * Holds no state of its own; every method reads and writes the companion's engine and
     * adjustState, so every handler instance shares them.
     */
    class AdjustMethodHandler : MethodChannel.MethodCallHandler {
        /**
         * Releases any engine already there, puts a new one in the shared companion field and
         * always returns true; adjustState is left as it was.
         */
        fun init(): Boolean {
            engine?.release()
            engine = AdjustRetouchController()
            return true
        }

        /**
         * Releases and nulls both the engine and the state, so texture calls return false or null
         * until init and setSourceImage run again.
         */
        fun clear(): Boolean {
            engine?.release()
            engine = null
            adjustState?.release()
            adjustState = null
            return true
        }

        /**
         * The only argument is the texture id. getParamMap detects the auto tone on the full
         * source, applies it and re-renders resultBitmap. The detected values go back to Dart
         * while the texture shows the rendered image. Returns null when there is no state, no
         * engine or no source.
         */
        fun applyAutoToTexture(call: MethodCall): Map<String, Double>? {
            // The id arrives as an Int over the channel and is widened to Long for the renderer.
            val textureId = call.arguments<List<*>>()!![0] as Int
            return adjustState?.let { adjustState ->
                adjustState.getParamMap()?.let { paramMap ->
                    val instance = TexturePlugin.getInstance()
                    instance?.updateTexture(adjustState.resultBitmap, textureId.toLong())
                    return paramMap
                } ?: run {
                    return null
                }
            } ?: run {
                return null
            }
        }

        /**
         * Arguments are [key, value, HSL color name or null, isApply, textureId]. The setting goes
         * into the engine first, then applyAdjustment re-renders from all accumulated settings.
         * For example "adjustHslHue", 0.3, "blue" becomes applySetting(14, 0.3, HSL_BLUE).
         */
        private fun applyToTexture(call: MethodCall): Boolean {
            return engine?.let { engine ->
                adjustState?.let { adjustState ->
                    val args = call.arguments<List<*>>()!!
                    val key = args[0] as String
                    val value = args[1] as Double
                    val hsl = args[2] as String?
                    val isApply = (args[3] as? Boolean) ?: false
                    val textureId = args[4] as Int
                    val paramId = toParamId(key)
                    val color = colorOf(hsl)
                    // 1 is "adjustAuto", which has no single setting to apply
                    if (paramId != 1) {
                        engine.applySetting(paramId, value, color)
                    }
                    val adjustResult = adjustState.applyAdjustment(paramId, isApply)
                    // The texture is refreshed only when a render happened; otherwise it keeps its
                    // last image.
                    if (adjustResult) {
                        val instance = TexturePlugin.getInstance()
                        instance?.updateTexture(adjustState.resultBitmap, textureId.toLong())
                    }
                    return adjustResult
                }
            } ?: false
        }

        /**
         * Arguments are [uri, tempPath, maxSize, textureId], and init must have run first. The
         * whole file is read into memory and decoded within maxSize. A new AdjustState is then
         * built, so the texture first shows the unedited decoded image.
         */
        private fun setSourceImage(call: MethodCall): Boolean {
            if (engine == null) {
                return false
            }
            val args = call.arguments<List<*>>()!!
            val uri = args[0] as String
            val tempPath = args[1] as String
            val maxSize = args[2] as Int
            val textureId = args[3] as Int
            // When resolveFilePath returns null, the call ends with false before any file is read.
            val resolveFilePath = MiscUtilsPlugin.resolvePath(uri, tempPath) ?: return false
            val readBytes = File(resolveFilePath).readBytes()
            val loadImageToLimit = MiscUtils.loadImageToLimit(readBytes, maxSize)
            if (loadImageToLimit == null) {
                return false
            }
            adjustState = AdjustState()
            adjustState?.setSourceImage(loadImageToLimit.bitmap, loadImageToLimit.resizedWidth, loadImageToLimit.resizedHeight)
            val instance = TexturePlugin.getInstance()
            instance?.updateTexture(adjustState?.resultBitmap, textureId.toLong())
            return true
        }

        /**
         * Arguments are [map of parameter name to Double, textureId]. Each pair goes into the
         * engine with no HSL color and the full source is re-rendered. The texture is updated only
         * when applyParams returns true.
         */
        fun undoAutoTone(call: MethodCall): Boolean {
            val args = call.arguments<List<*>>()!!
            val textureId = args[1] as Int
            val params = args[0] as Map<*, *>
            return adjustState?.let { adjustState ->
                val applyParams = adjustState.applyParams(params)
                if (applyParams) {
                    val instance = TexturePlugin.getInstance()
                    instance?.updateTexture(adjustState.resultBitmap, textureId.toLong())
                }
                return applyParams
            } ?: run {
                return false
            }
        }

        /**
         * Arguments are [uri, tempPath, savePath, maxSize, key, value]. The image is loaded fresh,
         * so adjustState is not used. The setting is applied to the shared engine, so it also
         * stays in effect for later renders. The render is scaled, saved at quality 95, and all
         * three bitmaps are recycled.
         */
        fun applyAdjustImageWithSource(call: MethodCall): Boolean {
            return engine?.let { engine ->
                val args = call.arguments<List<*>>()!!
                val uri = args[0] as String
                val tempPath = args[1] as String
                val tempSavePath = args[2] as String
                val maxSize = args[3] as Int
                val key = args[4] as String
                // This is null unless a Double was sent; only adjustAuto may omit it.
                val value = args[5] as? Double
                val paramId = toParamId(key)
                val resolveFilePath = MiscUtilsPlugin.resolvePath(uri, tempPath) ?: return false
                val readBytes = File(resolveFilePath).readBytes()
                val source = MiscUtils.loadImageToLimit(readBytes, maxSize)
                if (source == null) {
                    return false
                }
                // 1 is "adjustAuto": detect and apply the auto tone instead of a single setting
                if (paramId != 1) {
                    if (value == null) {
                        Logger.error("AdjustService", "applyAdjustImageWithSource: intensity is required for type: $key")
                        return false
                    }
                    engine.applySetting(paramId, value, HslColorType.HSL_NONE)
                } else {
                    val paramMap = engine.detectAutoTone(source.bitmap)
                    engine.applyToneParam(paramMap)
                }
                val updateRetouch = engine.updateRetouch(source.bitmap)
                // Scaling to the dimensions reported by loadImageToLimit makes the saved file
                // match them, whatever size updateRetouch returns.
                val resultBitmap = Bitmap.createScaledBitmap(updateRetouch, source.resizedWidth, source.resizedHeight, true)
                MiscUtils.saveBitmap(resultBitmap, tempSavePath, 95)
                BitmapUtils.recycle(source.bitmap)
                BitmapUtils.recycle(updateRetouch)
                BitmapUtils.recycle(resultBitmap)
                return true
            } ?: false
        }

        /**
         * Works like applyAdjustImageWithSource but sets nothing new; it renders with whatever the
         * engine already holds. Returns null when there is no engine and false when the image
         * cannot be loaded.
         */
        fun exportImageWithSource(call: MethodCall): Boolean? {
            return engine?.let { engine ->
                val resourceArgs = call.arguments<List<*>>()!!
                val uri = resourceArgs[0] as String
                val tempPath = resourceArgs[1] as String
                val tempSavePath = resourceArgs[2] as String
                val maxSize = resourceArgs[3] as Int
                val resolveFilePath = MiscUtilsPlugin.resolvePath(uri, tempPath) ?: return false
                val readBytes = File(resolveFilePath).readBytes()
                val source = MiscUtils.loadImageToLimit(readBytes, maxSize)
                if (source == null) {
                    return false
                }
                val updateRetouch = engine.updateRetouch(source.bitmap)
                val resultBitmap = Bitmap.createScaledBitmap(updateRetouch, source.resizedWidth, source.resizedHeight, true)
                MiscUtils.saveBitmap(resultBitmap, tempSavePath, 95)
                BitmapUtils.recycle(source.bitmap)
                BitmapUtils.recycle(updateRetouch)
                BitmapUtils.recycle(resultBitmap)
                return true
            }
        }

        /**
         * Arguments are [isApply, textureId]. True shows the untouched source and false shows the
         * last result; returns true whenever a state exists.
         */
        private fun switchTextureImage(call: MethodCall): Boolean {
            val args = call.arguments<List<*>>()!!
            val isApply = args[0] as Boolean
            val textureId = args[1] as Int
            return adjustState?.let { adjustState ->
                val getBitmap = adjustState.getBitmap(isApply)
                val instance = TexturePlugin.getInstance()
                instance?.updateTexture(getBitmap, textureId.toLong())
                return true
            } ?: run {
                return false
            }
        }

        /**
         * The only argument is the texture id. applyAutoTone resets the engine's HSL vectors and
         * re-renders the full source; the texture is refreshed only on success.
         */
        fun resetHslEffect(call: MethodCall): Boolean {
            val args = call.arguments<List<*>>()!!
            val textureId = args[0] as Int
            return adjustState?.let { adjustState ->
                val applyAutoTone = adjustState.applyAutoTone()
                if (applyAutoTone) {
                    val instance = TexturePlugin.getInstance()
                    instance?.updateTexture(adjustState.resultBitmap, textureId.toLong())
                }
                return applyAutoTone
            } ?: run {
                return false
            }
        }

        /**
         * Wraps each handler's return value in Success, sends unknown names to NonImplement, and
         * turns any Throwable (a bad argument cast, a failed file read) into Error carrying the
         * exception text. A Success holding false or null therefore means the call ran but had no
         * engine, state or image to work on.
         */
        private fun dispatchMethod(call: MethodCall): Pair<ResultStatus, Any?> {
            try {
                val method = call.method
                return when (method) {
                    "init" -> {
                        Pair(ResultStatus.Success, init())
                    }
                    "setSourceImage" -> {
                        Pair(ResultStatus.Success, setSourceImage(call))
                    }
                    "getCurrentArgs" -> {
                        // Returns null when there is no state, even if an engine exists.
                        Pair(ResultStatus.Success, adjustState?.getCurrentParamMap())
                    }
                    "applyToTexture" -> {
                        Pair(ResultStatus.Success, applyToTexture(call))
                    }
                    "applyAutoToTexture" -> {
                        Pair(ResultStatus.Success, applyAutoToTexture(call))
                    }
                    "switchTextureImage" -> {
                        Pair(ResultStatus.Success, switchTextureImage(call))
                    }
                    "undoAutoTone" -> {
                        Pair(ResultStatus.Success, undoAutoTone(call))
                    }
                    "resetHslEffect" -> {
                        Pair(ResultStatus.Success, resetHslEffect(call))
                    }
                    "applyAdjustImageWithSource" -> {
                        Pair(ResultStatus.Success, applyAdjustImageWithSource(call))
                    }
                    "exportImageWithSource" -> {
                        Pair(ResultStatus.Success, exportImageWithSource(call))
                    }
                    "clear" -> {
                        Pair(ResultStatus.Success, clear())
                    }
                    else -> {
                        Pair(ResultStatus.NonImplement, null)
                    }
                }
            } catch (exception: Throwable) {
                Logger.error("AdjustServicePlugin", "dispatchMethod failed", exception)
                return Pair(ResultStatus.Error, exception.toString())
            }
        }

        /**
         * Returns at once. The work runs on the single-thread dispatcher, so handler methods never
         * overlap, and the reply is sent on the main thread after withContext returns.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            Logger.debug("AdjustService", "onMethodCall ${call.method} ${call.arguments}")
            scope.launch {
                val res = withContext(dispatcher) {
                    dispatchMethod(call)
                }
                when (res.first) {
                    ResultStatus.Success -> {
                        result.success(res.second)
                    }
                    ResultStatus.NonImplement -> {
                        result.notImplemented()
                    }
                    ResultStatus.Error -> {
                        // The exception text becomes the error code; the message and details are
                        // null.
                        result.error(res.second.toString(), null, null)
                    }
                }
            }
        }

        companion object
    }

    /**
     * sourceBitmap is the full-size decoded image, previewBitmap is a copy whose longer side is at
     * most 600, resultBitmap is the image currently shown, and editedBitmap is the last preview
     * render. resultBitmap may be the same object as sourceBitmap or editedBitmap, which is why
     * the recycling code compares identities.
     */
    class AdjustState {
        var sourceBitmap: Bitmap? = null
        var previewBitmap: Bitmap? = null
        var resultBitmap: Bitmap? = null
        var editedBitmap: Bitmap? = null
        /**
         * Set to the resized width and height reported by loadImageToLimit.
         */
        var viewWidth: Int = 0
        var viewHeight: Int = 0

        companion object
        {
            const val MAX_PREVIEW_BITMAP_SIZE = 600
        }

        fun setSourceImage(image: Bitmap, width: Int, height: Int) {
            viewWidth = width
            viewHeight = height
            sourceBitmap = image
            // This is the longer side. For 1200x800 the scale is 0.5, giving a 600x400 preview;
            // for 500x300 the preview is the same object as the source.
            val longerSide = maxOf(image.width, image.height)
            // Preview edits run on a copy whose longer side is at most MAX_PREVIEW_BITMAP_SIZE
            previewBitmap = if (longerSide > MAX_PREVIEW_BITMAP_SIZE) {
                val scale = MAX_PREVIEW_BITMAP_SIZE.toDouble() / longerSide
                Bitmap.createScaledBitmap(
                    image,
                    (image.width * scale).toInt(),
                    (image.height * scale).toInt(),
                    true)
            }
            else
            {
                image
            }
            // On a fresh state resultBitmap is null, so it starts out as the same object as the
            // source.
            if (resultBitmap == null) {
                resultBitmap = sourceBitmap
            }
        }

        /**
         * Stops with false at the first key that is not a String or value that is not a Double;
         * entries applied before that stay in the engine. Unknown names are sent as id 0. On
         * success the result is re-rendered from the full source.
         */
        fun applyParams(paramArgs: Map<*, *>): Boolean {
            engine?.let { engine ->
                sourceBitmap?.let { sourceBitmap ->
                    for ((key, value) in paramArgs.entries) {
                        val keyStr = key as? String ?: return false
                        val valueDouble = value as? Double ?: return false
                        engine.applySetting(toParamId(keyStr), valueDouble, HslColorType.HSL_NONE)
                    }
                    resultBitmap = engine.updateRetouch(sourceBitmap)
                    return true
                }
            }
            return false
        }

        /**
         * Resets only the HSL vectors, then re-renders the full source; returns false without an
         * engine or a source.
         */
        fun applyAutoTone(): Boolean {
            return engine?.let { engine ->
                sourceBitmap?.let { sourceBitmap ->
                    engine.resetHslVectors()
                    resultBitmap = engine.updateRetouch(sourceBitmap)
                    return true
                }
            } ?: false
        }

        /**
         * Detects the auto tone on the full source, applies it and renders it, then returns the
         * seven tone values as Doubles. The keys are names that toParamId accepts, so the map can
         * be sent back through undoAutoTone.
         */
        fun getParamMap(): Map<String, Double>? {
            return engine?.let { engine ->
                sourceBitmap?.let { sourceBitmap ->
                    val autoToneParams = engine.detectAutoTone(sourceBitmap)
                    engine.applyToneParam(autoToneParams)
                    resultBitmap = engine.updateRetouch(sourceBitmap)
                    return mapOf(
                        "adjustExposure" to autoToneParams.exposure.toDouble(),
                        "adjustBrightness" to autoToneParams.brightness.toDouble(),
                        "adjustContrast" to autoToneParams.contrast.toDouble(),
                        "adjustHighlights" to autoToneParams.highlights.toDouble(),
                        "adjustShadows" to autoToneParams.shadows.toDouble(),
                        "adjustLight" to autoToneParams.light.toDouble(),
                        "adjustDark" to autoToneParams.dark.toDouble()
                    )
                }
            }
        }

        /**
         * Reads the engine's current tone settings without rendering and needs no source bitmap;
         * returns null without an engine.
         */
        fun getCurrentParamMap(): Map<String, Double>? {
            return engine?.let { engine ->
                val toneParam = engine.getToneParam()
                return mapOf(
                    "adjustExposure" to toneParam.exposure.toDouble(),
                    "adjustBrightness" to toneParam.brightness.toDouble(),
                    "adjustContrast" to toneParam.contrast.toDouble(),
                    "adjustHighlights" to toneParam.highlights.toDouble(),
                    "adjustShadows" to toneParam.shadows.toDouble(),
                    "adjustLight" to toneParam.light.toDouble(),
                    "adjustDark" to toneParam.dark.toDouble()
                )
            }
        }

        /**
         * With apply true it renders the preview, recycles the previous edited bitmap, and makes
         * the new render both result and edited. With apply false it renders the full source and
         * replaces the result. Returns false when the chosen bitmap or the engine is missing.
         */
        fun applyAdjustment(type: Int, apply: Boolean): Boolean {
            return engine?.let { engine ->
                val sourceBitmap = if (apply) previewBitmap else sourceBitmap
                sourceBitmap?.let { sourceBitmap ->
                    val result = engine.updateRetouch(sourceBitmap)
                    if (apply) {
                        BitmapUtils.recycle(editedBitmap)
                        resultBitmap = result
                        editedBitmap = result
                    } else
                    {
                        // The identity check keeps the source alive, since setSourceImage makes
                        // resultBitmap point to it.
                        if (this@AdjustState.resultBitmap != this@AdjustState.sourceBitmap)
                        {
                            BitmapUtils.recycle(this@AdjustState.resultBitmap)
                        }
                        this@AdjustState.resultBitmap = result
                    }
                    return true
                }
            } ?: false
        }

        /**
         * True gives the source and false gives the current result.
         */
        fun getBitmap(isApply: Boolean): Bitmap?
        {
            return if (isApply) sourceBitmap else resultBitmap
        }

        /**
         * Recycles every bitmap and nulls each field, so later calls on this state return false or
         * null.
         */
        fun release() {
            BitmapUtils.recycle(sourceBitmap)
            sourceBitmap = null
            BitmapUtils.recycle(previewBitmap)
            previewBitmap = null
            if (resultBitmap != sourceBitmap) {
                BitmapUtils.recycle(resultBitmap)
            }
            resultBitmap = null
            BitmapUtils.recycle(editedBitmap)
            editedBitmap = null
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("AdjustServicePlugin", "onAttachedToEngine")
        // The channel name must match the one the Dart side uses.
        val channel = MethodChannel(binding.binaryMessenger, "plugins.yce/adjustService")
        channel.setMethodCallHandler(AdjustMethodHandler())
        this.channel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("AdjustServicePlugin", "onDetachedFromEngine")
        // Only stops new calls from arriving; the engine and state are kept until clear.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    companion object
    {
        // A single worker thread runs every dispatchMethod call in turn. Because core-thread
        // timeout is allowed, the thread ends after 30 idle seconds and is recreated on the next
        // call.
        val dispatcher: CoroutineDispatcher = ScheduledThreadPoolExecutor(1, ThreadFactories.named("AdjustService_Executor")).apply {
            setKeepAliveTime(30L, TimeUnit.SECONDS)
            maximumPoolSize = 1
            allowCoreThreadTimeOut(true)
        }.asCoroutineDispatcher()

        // Runs only the small coroutine that waits for the dispatcher and sends the reply, on the
        // main thread.
        val scope = CoroutineScope(Dispatchers.Main + Job())

        // Settings applied through any call build up here until init replaces the engine or clear
        // removes it.
        var engine: AdjustRetouchController? = null

        var adjustState: AdjustState? = null

        // Null or unknown names give HSL_NONE, which non-HSL settings also use.
        private fun colorOf(name: String?): HslColorType
        {
            return when (name) {
                "red" -> HslColorType.HSL_RED
                "orange" -> HslColorType.HSL_ORANGE
                "yellow" -> HslColorType.HSL_YELLOW
                "green" -> HslColorType.HSL_GREEN
                "aqua" -> HslColorType.HSL_AQUA
                "blue" -> HslColorType.HSL_BLUE
                "purple" -> HslColorType.HSL_PURPLE
                "magenta" -> HslColorType.HSL_MAGENTA
                else -> HslColorType.HSL_NONE
            }
        }

        // Unknown names give 0, which is passed to the engine unchanged; callers treat 1 specially
        // and never send it to applySetting.
        fun toParamId(name: String): Int
        {
            return when (name) {
                "adjustAuto" -> 1
                "adjustExposure" -> 2
                "adjustContrast" -> 3
                "adjustBrightness" -> 4
                "adjustHighlights" -> 5
                "adjustShadows" -> 6
                "adjustLight" -> 7
                "adjustDark" -> 8
                "adjustSaturation" -> 9
                "adjustTemperature" -> 10
                "adjustTint" -> 11
                "adjustSharpen" -> 12
                "adjustHslHue" -> 14
                "adjustHslSaturation" -> 15
                "adjustHslLightness" -> 16
                else -> 0
            }
        }
    }
}
