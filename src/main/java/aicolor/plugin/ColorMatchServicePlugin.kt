package aicolor.plugin

import app.face.FaceData
import app.plugin.MiscUtilsPlugin
import app.reshape.ApplyEffectHelper
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import com.torletro.clgpuimage.ColorTableFilter
import com.torletro.clgpuimage.AdvanceBlendMode
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Bitmaps as BitmapUtils
import com.pf.common.utility.Logger
import effect.pipeline.EffectPipelineSetting
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves the "plugins.yce/colorMatchService" channel. setSourceImage or updateSourceImage loads
 * one image and caches it with its effect profiles, and later applyEffectFilter calls render
 * copies of that cached image. exportFilterImageWithSource works only on the file it is given and
 * leaves the cache alone.
 */
class ColorMatchServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Shared by every instance through the companion object. Coroutines launched here start on
         * the main thread, so method-channel replies are sent from there.
         */
        private val scope = CoroutineScope(Dispatchers.Main + Job())
        /**
         * Method handling and clearState run on this dispatcher. The cached sourceBitmap and
         * faceList are read and written from code running on it.
         */
        private val dispatcher = AppDispatchers.dispatcher
    }

    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var assets: FlutterPlugin.FlutterAssets? = null

    // -----------------------------
    // 缓存状态
    // -----------------------------

    private var sourceBitmap: Bitmap? = null
    /**
     * Faces found by getFaceDataList in the current sourceBitmap and passed to every render.
     * It is replaced together with sourceBitmap, so the two always describe the same image.
     */
    private var faceList = ArrayList<FaceData>()

    /**
     * Throws EffectException with INVALID_PARAM when resolvePath gives null for the pathType, and
     * with INVALID_IMAGE_CONTENT when decoding with the shortLen limit returns null. Callers let
     * these propagate to handleMethodCall, which turns them into an Error result.
     */
    private fun loadImage(tag: String, pathType: String, path: String, shortLen: Int): EffectImage {
        return MiscUtilsPlugin.resolvePath(pathType, path)?.let { realPath ->
            ImageCodec.loadImageToLimit(File(realPath).readBytes(), shortLen)
                ?: throw EffectException(
                    ErrorCode.INVALID_IMAGE_CONTENT,
                    "$tag Invalid image content, path: $realPath"
                )
        } ?: throw EffectException(
            ErrorCode.INVALID_PARAM,
            "$tag Not supported pathType: $pathType"
        )
    }

    // -----------------------------
    // Utils
    // -----------------------------
    private fun scheduleClear() {
        // This only launches the coroutine, so onDetachedFromEngine returns before the state is
        // actually cleared.
        scope.launch {
            withContext(dispatcher) {
                clearState()
            }
        }
    }
    /**
     * After this runs, applyEffectFilter returns null until a new source is set. It always returns
     * true, so "clear" is answered with success.
     */
    private suspend fun clearState(): Boolean {
        BitmapUtils.recycle(sourceBitmap)
        sourceBitmap = null

        faceList.clear()

        ApplyEffectHelper.releaseEngine()
        return true
    }

    // -----------------------------
    // ApplyEffect
    // -----------------------------

    private suspend fun setSourceImage(call: MethodCall): Boolean {
        // Arguments are positional: [0] pathType, [1] path, [2] short-side limit, [3] texture id.
        // A missing or mistyped entry throws here and is reported as an Error.
        val args = call.arguments<List<Any>>()!!
        val shortLen = args[2] as Int
        val textureId = args[3] as Int

        val bitmap = loadImage(
            "[ColorMatchServicePlugin] setSourceImage()",
            pathType = args[0] as String,
            path = args[1] as String,
            shortLen = shortLen,
        ).resizedImage

        // The old bitmap is recycled only after the new one has loaded, so a failed load leaves
        // the previous source and profiles in place.
        BitmapUtils.recycle(sourceBitmap)
        sourceBitmap = bitmap
        // Profiles are rebuilt from the new bitmap, so later renders never use data computed for
        // the previous image.
        faceList = ApplyEffectHelper.getFaceDataList(bitmap)

        // The texture is updated on the main thread. The method returns true even when no
        // TexturePlugin instance exists.
        return withContext(Dispatchers.Main) {
            TexturePlugin.getInstance()?.updateTexture(bitmap, textureId.toLong())
            true
        }
    }

    /**
     * Returns JPEG bytes of the cached source with one effect applied. It returns null for missing
     * or mistyped arguments, when no source is set, for an invalid effect, or when rendering
     * fails, and handleMethodCall still reports that null as Success.
     */
    suspend fun applyEffectFilter(call: MethodCall): ByteArray? {
        val args = call.arguments<List<*>>() ?: return null
        // The value is multiplied by 100 before the filter is built; for example, 0.35 becomes 35.
        val intensity = (args.getOrNull(0) as? Number)?.toFloat() ?: return null
        // This entry is optional. When it is absent or not a number, no texture is updated and
        // only the bytes are returned.
        val target = (args.getOrNull(1) as? Number)?.toInt()
        val effectData = args.getOrNull(2) as? Map<*, *> ?: return null

        // 用已缓存 bitmap 做处理
        val src = sourceBitmap ?: return null

        val setting = buildFilter(
            effectData,
            intensity * 100,
            src.width,
            src.height,
        ) ?: run {
            Logger.i("ColorMatchServicePlugin", "applyEffectFilter invalid or unsupported effect")
            return null
        }

        // Rendering works on a copy, so the cached source stays unfiltered and each call with a
        // new intensity starts from the original pixels.
        val workBitmap = src.copy(Bitmap.Config.ARGB_8888, false)
        val wrapper = ImageBufferWrapper(workBitmap)

        return try {
            ApplyEffectHelper.renderWithSetting(wrapper, setting, faceList, null)
            // The rendered pixels are written back into workBitmap before it is shown on the
            // texture or compressed.
            wrapper.copyToBitmap(workBitmap)

            // The texture is updated on the main thread, as setSourceImage does.
            target?.let {
                withContext(Dispatchers.Main) {
                    TexturePlugin.getInstance()?.updateTexture(workBitmap, it.toLong())
                }
            }

            val stream = ByteArrayOutputStream()
            // Quality is 90, and any alpha channel is lost in the JPEG output.
            workBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.toByteArray()
        } catch (e: Throwable) {
            com.pf.common.utility.Logger.e(
                "ColorMatchServicePlugin",
                "applyEffectFilter failed",
                e
            )
            null
        }
    }


    /**
     * Any Throwable thrown by a handler becomes an Error result carrying its message. Unknown
     * method names map to NonImplement.
     */
    suspend fun handleMethodCall(call: MethodCall): Pair<ResultStatus, Any?> {
        val result: Pair<ResultStatus, Any?>
        try {
            result = when (call.method) {
                "setSourceImage" -> {
                    Pair(ResultStatus.Success, setSourceImage(call))
                }
                "updateSourceImage" -> {
                    Pair(ResultStatus.Success, updateSourceImage(call))
                }
                "applyEffectFilter" -> {
                    Pair(ResultStatus.Success, applyEffectFilter(call))
                }
                "exportFilterImageWithSource" -> {
                    Pair(ResultStatus.Success, exportFilterImage(call))
                }
                "clear" -> {
                    Pair(ResultStatus.Success, clearState())
                }
                else -> Pair(ResultStatus.NonImplement, null)
            }
        } catch (e: Throwable) {
            // When the exception has no message, data is null, and onMethodCall then sends the
            // text "null" as the error code.
            return Pair(ResultStatus.Error, e.message)
        }

        return result
    }

    /**
     * Renders at the file's full decoded size, without using or changing sourceBitmap or
     * faceList. It returns false on any failure instead of throwing, except when required
     * arguments are missing or mistyped.
     */
    private fun exportFilterImage(call: MethodCall): Boolean {
        val callArgs = call.arguments<List<Any>>()!!
        val pathType = callArgs[0] as String
        val path = callArgs[1] as String
        // This entry must arrive as a Double; an integer here throws a ClassCastException that is
        // reported as an Error.
        val intensity = callArgs[2] as Double
        val outputPath = callArgs[3] as String

        // [0]=pathType, [1]=path, [2]=intensity, [3]=outputPath, [4]=effect data
        val effectData = callArgs.getOrNull(4) as? Map<*, *> ?: return false

        // 1. resolve source path
        val realPath = MiscUtilsPlugin.resolvePath(pathType, path) ?: return false

        // 2. load source bitmap
        val src = BitmapFactory.decodeFile(File(realPath).absolutePath) ?: return false

        // 3. build filter with source bitmap
        val faceDataList = ApplyEffectHelper.getFaceDataList(src)

        // Intensity is scaled the same way as in applyEffectFilter, so 0.5 becomes 50.
        val setting = buildFilter(
            effectData,
            intensity.toFloat() * 100,
            src.width,
            src.height,
        ) ?: return false

        // 4. render + save
        // Rendering happens in place on src, because this bitmap is not kept after saving.
        try {
            val wrapper = ImageBufferWrapper(src)

            ApplyEffectHelper.renderWithSetting(wrapper, setting, faceDataList, null)
            wrapper.copyToBitmap(src)
        } catch (e: Throwable) {
            com.pf.common.utility.Logger.e(
                "ColorMatchServicePlugin",
                "exportFilterImageWithSource failed",
                e
            )
            return false
        }

        // Saves with quality 95, and the result of saveBitmap is the method's result.
        return ImageCodec.saveBitmap(src, outputPath, 95)
    }


    // -----------------------------
    // Helpers
    // -----------------------------

    private fun parseBlendMode(rawMode: Any?): AdvanceBlendMode {
        // A number is used as an index into values() in declaration order. An index outside that
        // range, such as -1, gives ADVANCE_BLEND_NORMAL.
        if (rawMode is Number) {
            val modes = AdvanceBlendMode.values()
            val modeIndex = rawMode.toInt()
            return if (modeIndex in modes.indices) modes[modeIndex] else AdvanceBlendMode.ADVANCE_BLEND_NORMAL
        }

        // Lowercasing with Locale.US makes names such as "Multiply" match on any device locale.
        // Any other string, or a value of another type, falls back to normal.
        val mode = (rawMode as? String)?.lowercase(Locale.US)
        return when (mode) {
            "normal" -> AdvanceBlendMode.ADVANCE_BLEND_NORMAL
            "multiply" -> AdvanceBlendMode.ADVANCE_BLEND_MULTIPLY
            "lighten" -> AdvanceBlendMode.ADVANCE_BLEND_LIGHTEN
            "screen" -> AdvanceBlendMode.ADVANCE_BLEND_SCREEN
            "overlay" -> AdvanceBlendMode.ADVANCE_BLEND_OVERLAY
            else -> AdvanceBlendMode.ADVANCE_BLEND_NORMAL
        }
    }

    // Decodes the file, halving the sample size until it fits the given bounds (no limit if a bound is not positive).
    private fun decodeSampledBitmap(file: File, maxWidth: Int, maxHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        var sampleSize = 1
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        var width = options.outWidth
        // A file that cannot be read as an image reports no size, so null is returned before the
        // full decode.
        if (width <= 0) return null
        var height = options.outHeight
        if (height <= 0) return null
        // Example: a 4000x3000 image with 1000x1000 bounds goes to 2000x1500, then 1000x750, which
        // gives a sample size of 4.
        while (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            width /= 2
            height /= 2
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    // Builds the effect setting from the Dart effect description; null if it is unsupported or invalid.
    private fun buildFilter(effectData: Map<*, *>, intensity: Float, width: Int, height: Int): EffectPipelineSetting? {
        // Only a Boolean true counts as unsupported; other values continue to the checks below.
        if (effectData["unsupported"] == true) return null

        val colorTablePath = effectData["colorTable"] as? String ?: return null
        // The color table must exist as a regular file, otherwise the whole effect is rejected.
        val colorTableFile = File(colorTablePath).takeIf { it.isFile } ?: return null

        val blendSections = effectData["blendSections"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // One invalid entry in any section rejects the whole effect. A missing section is accepted
        // as an empty array.
        val preBlends = buildBlendSections(blendSections, "preOutOfFaceBlend", width, height) ?: return null
        val blends = buildBlendSections(blendSections, "outOfFaceBlend", width, height) ?: return null
        val postBlends = buildBlendSections(blendSections, "postOutOfFaceBlend", width, height) ?: return null

        val blur = (effectData["outOfFaceBlur"] as? Number)?.toDouble()
        val hasBlur = blur != null
        // The fraction is scaled by 100 and rounded, so 0.256 gives 26. Without a value, hasBlur
        // is false and the strength is 0.
        val blurStrength = ((blur ?: 0.0) * 100).roundToInt()

        // A frame value that is not a map fails the build. A map that buildFrame rejects only
        // leaves frame null, and the build continues.
        val frame = if (effectData["frame"] != null) {
            val frameData = effectData["frame"] as? Map<*, *> ?: return null
            buildFrame(frameData)
        } else {
            null
        }

        val setting = EffectPipelineSetting()
        // Empty blend arrays are passed as null rather than as zero-length arrays.
        setting.setEffectPack(
            EffectPipelineSetting.AdvanceEffectPack(
                colorTableFile.absolutePath,
                preBlends.takeIf { it.isNotEmpty() }?.requireNoNulls(),
                hasBlur,
                blurStrength,
                blends.takeIf { it.isNotEmpty() }?.requireNoNulls(),
                postBlends.takeIf { it.isNotEmpty() }?.requireNoNulls(),
                frame,
            ),
            intensity,
        )
        return setting
    }

    // Empty array when the section is missing or empty; null when any entry is invalid.
    private fun buildBlendSections(sections: Map<*, *>, key: String, width: Int, height: Int): Array<ColorTableFilter.BlendImage?>? {
        // A missing section, or one that is not a list, gives an empty array rather than null, so
        // callers can tell it apart from an invalid entry.
        val list = sections[key] as? List<*> ?: return arrayOfNulls(0)
        if (list.isEmpty()) return arrayOfNulls(0)

        val result = arrayOfNulls<ColorTableFilter.BlendImage>(list.size)
        for (index in list.indices) {
            val entry = list[index] as? Map<*, *> ?: return null
            val imagePath = entry["image"] as? String ?: return null
            val file = File(imagePath).takeIf { it.isFile } ?: return null

            // "mode" takes precedence over "blendMode" when both keys are present.
            val mode = entry["mode"] ?: entry["blendMode"]
            val blendMode = parseBlendMode(mode)
            Logger.d(
                "ColorMatchServicePlugin",
                "section=$key image=${file.name} mode=$mode -> $blendMode"
            )

            result[index] = ColorTableFilter.BlendImage().apply {
                // Each blend image is decoded within the source width and height. The return exits
                // buildBlendSections, so one failed decode discards the whole section.
                image = decodeSampledBitmap(file, width, height) ?: return null
                this.mode = blendMode
            }
        }
        return result
    }

    /**
     * Requires an image path naming an existing file, a stretch map, and all four numeric edges;
     * anything missing returns null. Unlike blend images, the frame image is decoded at full size.
     */
    private fun buildFrame(frameData: Map<*, *>): ColorTableFilter.Frame? {
        val imagePath = frameData["image"] as? String ?: return null
        val file = File(imagePath).takeIf { it.isFile } ?: return null
        val stretch = frameData["stretch"] as? Map<*, *> ?: return null

        val frame = ColorTableFilter.Frame()
        frame.image = BitmapFactory.decodeFile(file.absolutePath) ?: return null

        val left = (stretch["left"] as? Number)?.toFloat() ?: return null
        val top = (stretch["top"] as? Number)?.toFloat() ?: return null
        val right = (stretch["right"] as? Number)?.toFloat() ?: return null
        val bottom = (stretch["bottom"] as? Number)?.toFloat() ?: return null
        // The edges are passed to RectF unchanged, in left, top, right, bottom order.
        frame.stretch = RectF(left, top, right, bottom)
        return frame
    }

    // -----------------------------
    // FlutterPlugin / MethodCallHandler
    // -----------------------------

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        com.pf.common.utility.Logger.d("ColorMatchServicePlugin", "onAttachedToEngine")
        context = binding.applicationContext
        assets = binding.flutterAssets
        // This name must match the channel name used on the Dart side.
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/colorMatchService")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d("ColorMatchServicePlugin", "onDetachedFromEngine")
        context = null
        assets = null

        // Clearing runs in the background and is not awaited; the handler is removed right after.
        scheduleClear()

        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The work runs on the dispatcher, then the coroutine resumes on the main scope, so result
        // is answered on the main thread as Flutter expects.
        scope.launch {
            val (status, data) = withContext(dispatcher) { handleMethodCall(call) }
            when (status) {
                ResultStatus.Success -> result.success(data)
                ResultStatus.NonImplement -> result.notImplemented()
                // The error code is the exception message, turned into a string.
                ResultStatus.Error -> result.error(data.toString(), null, null)
            }
        }
    }

    private suspend fun updateSourceImage(call: MethodCall): Boolean {
        val args = call.arguments<List<Any>>()!!

        // This value is passed to loadImage as shortLen, giving the same argument layout as
        // setSourceImage.
        val shortLen = args[2] as Int
        val resultTextureId = args[3] as Int
        val pathType = args[0] as String
        val path = args[1] as String

        val bitmap = loadImage(
            "[ColorMatchServicePlugin] updateSourceImage()",
            pathType = pathType,
            path = path,
            shortLen = shortLen
        ).resizedImage

        // The update order matches setSourceImage: a failed load leaves the old cache untouched.
        BitmapUtils.recycle(sourceBitmap)
        sourceBitmap = bitmap
        faceList = ApplyEffectHelper.getFaceDataList(bitmap)

        withContext(Dispatchers.Main) {
            TexturePlugin.getInstance()?.updateTexture(
                bitmap,
                resultTextureId.toLong()
            )
        }
        return true
    }
}
