/*
 * Serves a Flutter method channel that loads a photo, detects faces in it, applies effect profiles
 * or filters, and sends the results to a texture, to JPEG bytes or to files. onMethodCall passes
 * each call to handleCall on a one-thread executor, so handlers run one after another over the
 * shared source, result and original bitmaps and the detected face list. A typical session sets a
 * source image, runs detectFaceRect to fill the face list, then applies profiles by face index and
 * exports or flattens the result. The export-with-source calls decode and detect on their own
 * input and leave that shared state alone. clearSourceImage and releaseVenusModel recycle the
 * bitmaps and reset everything.
 */
package aicolor.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.SizeF
import android.media.ExifInterface
import base.AppContextHolder
import app.concurrent.ThreadFactories
import app.face.FaceData
import app.plugin.MiscUtilsPlugin
import app.reshape.ApplyEffectHelper
import app.reshape.ProfileFactory
import com.torletro.clgpuimage.fxlib.PoseEstimator
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main Flutter plugin handling Venus effect calls.
 */
@Suppress("UNCHECKED_CAST")
class EffectServicePlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Working image that effects read from, replaced by setSourceImage and setResultAsSource. It
     * may be the same object as resultBitmap or originalBitmap, which is why every recycle checks
     * for sharing first.
     */
    private var srcBitmap: Bitmap? = null
    /**
     * Faces found in srcBitmap by the last detectFaceRect call. faceIndex arguments index into
     * this list, and it stays empty until detection runs or after resetState.
     */
    private var faceList: ArrayList<FaceData> = arrayListOf()
    /**
     * Latest rendered output, shown on the texture and written by exportImage. Right after the
     * first setSourceImage it is the same bitmap as srcBitmap.
     */
    private var resultBitmap: Bitmap? = null
    /**
     * Earliest source since the last reset, kept once a newer image takes over srcBitmap, so
     * switchTextureImage can still show the untouched input.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * Preview limit from the last setSourceImage, reused when setResultImage loads its file.
     * resetState puts it back to 1600.
     */
    private var maxPreviewSize = 1600
    /**
     * Width and height of the image before downscaling, passed to buildDetectionResult and also
     * returned as detectedSourceImageSize.
     */
    private var sourceImageSize: List<Int> = listOf()
    /**
     * Width and height of the downscaled bitmap held in srcBitmap when setSourceImage ran. Here it
     * is only logged.
     */
    private var previewImageSize: List<Int> = listOf()
    private var assets: FlutterAssets? = null
    private var channel: MethodChannel? = null
    private var appContext: Context? = null
    /**
     * Pose estimator created by createShoulderEffect. While it is null, buildShoulderResult
     * returns all-zero shoulder points.
     */
    private var fxEngine: PoseEstimator? = null

    /**
     * Arguments are [pathType, path, maxPreviewSize, updateTexture, rid?]. The image is loaded
     * before any field changes, so a load failure throws out through handleCall and leaves the
     * previous state intact.
     */
    private fun setSourceImage(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val pathType = args[0] as String
        val path = args[1] as String
        val maxPreviewSize = args[2] as Int
        val updateTexture = args[3] as Boolean
        // rid is only read when the texture should update. A missing or non-Int fifth argument
        // gives null.
        val rid: Int? = if (updateTexture) args.getOrNull(4) as? Int else null

        val effectImage = loadImage("[EffectServicePlugin] setSourceImage()", pathType, path, maxPreviewSize)
        // Measured before the fields change, because the very first source of a session also
        // becomes the result and is pushed to the texture.
        val firstTime = resultBitmap == null
        this.maxPreviewSize = maxPreviewSize
        // The outgoing source is kept as the original only if no original exists yet, so
        // originalBitmap keeps the earliest source.
        if (originalBitmap == null && srcBitmap != null) {
            originalBitmap = srcBitmap
        }
        // The old source is recycled only when no other field still points to it. For example,
        // after setResultAsSource the source is also the result and must survive.
        if (srcBitmap != null && srcBitmap != resultBitmap && srcBitmap != originalBitmap && srcBitmap?.isRecycled == false) {
            srcBitmap?.recycle()
        }
        srcBitmap = effectImage.bitmap
        if (firstTime) {
            resultBitmap = effectImage.bitmap
        }
        sourceImageSize = listOf(effectImage.originalWidth, effectImage.originalHeight)
        previewImageSize = listOf(effectImage.bitmap.width, effectImage.bitmap.height)
        // The texture is only updated for the first source; a later setSourceImage just swaps what
        // effects read from. A missing rid returns false even though the fields above have already
        // changed.
        if (updateTexture && firstTime) {
            if (rid == null) return false
            TexturePlugin.getInstance()?.updateTexture(effectImage.bitmap, rid.toLong())
        }
        return true
    }

    /**
     * Arguments are [isSource, rid]. Shows either the earliest source (or the current source when
     * none was saved) or the current result on the given texture, without changing any state.
     */
    fun switchTextureImage(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val isSource = args[0] as Boolean
        val rid = args[1] as Int

        val bmp = if (isSource) originalBitmap ?: srcBitmap else resultBitmap
        TexturePlugin.getInstance()?.updateTexture(bmp, rid.toLong())
        return true
    }

    /**
     * Arguments are [filterAssetName, intensity]. Renders the filter onto an ARGB_8888 copy of
     * srcBitmap using the detected faces and returns that copy as JPEG bytes at quality 90,
     * leaving srcBitmap and resultBitmap unchanged. Returns null when there is no source, no
     * assets, or rendering throws.
     */
    fun applyEffectFilter(call: MethodCall, assets: FlutterAssets?): Any? {
        val args = call.arguments as List<Any?>
        val filterPath = args[0] as String
        val intensity = args[1] as Double
        val bitmap = srcBitmap ?: return null
        if (assets == null) return null

        val path = "asset://" + assets.getAssetFilePathByName(filterPath)
        val outBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val src = ImageBufferWrapper(outBitmap)
        val face = if (faceList.isNotEmpty()) faceList[0] else null
        try {
            // Intensity is multiplied by 100 before rendering, so 0.35 from Dart becomes 35f.
            ApplyEffectHelper.renderWithName(src, path, intensity.toFloat() * 100, faceList, null)
            src.copyToBitmap(outBitmap)
            val bos = ByteArrayOutputStream()
            outBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
            return bos.toByteArray()
        } catch (t: Throwable) {
            return null
        }
    }

    /**
     * Arguments are [faceIndex, profiles, eid?, rid]. Renders the profiles onto srcBitmap for one
     * detected face, stores the output as resultBitmap and shows it. With no profiles, the result
     * is reset to the source itself. faceIndex must fall inside faceList, so detectFaceRect has to
     * have run first; otherwise the method logs and returns false.
     */
    fun applyToTexture(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val faceIndex = args[0] as Int
        val profileMap = args[1] as Map<String, Map<String, Any>>
        val eid = args.getOrNull(2) as? String
        val rid = args[3] as Int

        val profiles = ApplyEffectHelper.createProfiles(profileMap)
        val bitmap = srcBitmap
        if (bitmap == null) {
            Logger.warn("EffectServicePlugin", "[EffectServicePlugin] applyToTexture() srcBmp is null")
            return false
        }
        if (profiles.isEmpty()) {
            resultBitmap = bitmap
            TexturePlugin.getInstance()?.updateTexture(bitmap, rid.toLong())
            return true
        }
        if (faceIndex < 0 || faceIndex >= faceList.size) {
            Logger.warn("EffectServicePlugin", "[EffectServicePlugin] applyToTexture() invalid faceIndex: $faceIndex" +
                ", faceList size: ${faceList.size}")
            return false
        }
        val srcFaceData = faceList[faceIndex]
        val context = AppContextHolder.getApplicationContext()
        resultBitmap = ApplyEffectHelper.applyMakeupToBitmap(context, bitmap, profiles, srcFaceData,
            eid?.let { ApplyEffectHelper.getModeByName(it) })
        TexturePlugin.getInstance()?.updateTexture(resultBitmap!!, rid.toLong())
        return true
    }

    /**
     * Resolves the path by its type and decodes it, at full size when maxSize is null and through
     * ImageCodec.loadImageToLimit otherwise. An unknown path type throws INVALID_PARAM and a null
     * image throws INVALID_IMAGE_CONTENT; handleCall turns both into channel errors carrying their
     * messages.
     */
    fun loadImage(logPrefix: String, filepathType: String, filepath: String, maxSize: Int?): EffectImage {
        val path = MiscUtilsPlugin.resolvePath(filepathType, filepath)
            ?: throw EffectException(ErrorCode.INVALID_PARAM, "$logPrefix Not supported pathType: $filepathType")
        val img = if (maxSize == null) {
            val fullSizeBitmap = BitmapFactory.decodeFile(File(path).absolutePath)
            EffectImage(fullSizeBitmap.width, fullSizeBitmap.height, fullSizeBitmap!!)
        } else {
            ImageCodec.loadImageToLimit(File(path).readBytes(), maxSize)
        }
        if (img == null) {
            throw EffectException(ErrorCode.INVALID_IMAGE_CONTENT, "$logPrefix Invalid image content, path: $path")
        }
        return img
    }

    /**
     * Returns the bitmap turned upright using the EXIF Orientation tag read from imagePath, with 1
     * (no change) as the default when the tag is absent. A null bitmap gives null, and any
     * exception while reading or transforming returns the input unchanged.
     */
    fun applyExifOrientation(bitmap: Bitmap?, imagePath: String): Bitmap? {
        if (bitmap == null) return null
        var rotatedBitmap: Bitmap = bitmap
        try {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt("Orientation", 1)
            // Codes 3, 6 and 8 rotate by 180, 90 and 270 degrees through rotateBitmap. Codes 2 and
            // 4 mirror left-right and top-bottom; 5 and 7 turn by 90 and 270 degrees, then mirror
            // left-right. Unknown values keep the bitmap as it is.
            when (orientation) {
                1 -> {}
                2 -> {
                    rotatedBitmap = Bitmap.createBitmap(
                        rotatedBitmap,
                        0,
                        0,
                        rotatedBitmap.width,
                        rotatedBitmap.height,
                        Matrix().apply { postScale(-1f, 1f) },
                        true
                    )
                }
                3 -> rotatedBitmap = rotateBitmap(rotatedBitmap, 180)
                4 -> {
                    rotatedBitmap = Bitmap.createBitmap(
                        rotatedBitmap,
                        0,
                        0,
                        rotatedBitmap.width,
                        rotatedBitmap.height,
                        Matrix().apply { postScale(1f, -1f) },
                        true
                    )
                }
                5 -> {
                    rotatedBitmap = Bitmap.createBitmap(
                        rotatedBitmap,
                        0,
                        0,
                        rotatedBitmap.width,
                        rotatedBitmap.height,
                        Matrix().apply { setRotate(90f); postScale(-1f, 1f) },
                        true
                    )
                }
                6 -> rotatedBitmap = rotateBitmap(rotatedBitmap, 90)
                7 -> {
                    rotatedBitmap = Bitmap.createBitmap(
                        rotatedBitmap,
                        0,
                        0,
                        rotatedBitmap.width,
                        rotatedBitmap.height,
                        Matrix().apply { setRotate(-90f); postScale(-1f, 1f) },
                        true
                    )
                }
                8 -> rotatedBitmap = rotateBitmap(rotatedBitmap, 270)
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return bitmap
        }
        return rotatedBitmap
    }

    /**
     * Renders a teethWhitener profile at intensity 5 onto srcBitmap for the first detected face
     * and discards the output, so no field changes. Throws INVALID_RESOURCE when there is no
     * source or no face, and returns false if the profile factory gives null.
     */
    fun clearCacheMode(): Boolean {
        val srcBmp = srcBitmap
        if (srcBmp == null) {
            throw EffectException(ErrorCode.INVALID_RESOURCE, "[EffectServicePlugin] clearCacheMode() srcBmp is null")
        }
        if (faceList.isEmpty()) {
            throw EffectException(ErrorCode.INVALID_RESOURCE, "[EffectServicePlugin] clearCacheMode() no face")
        }
        val profileFactory = ProfileFactory()
        val profile = profileFactory.createProfile("teethWhitener", mapOf("intensity" to 5))
            ?: return false
        val context = AppContextHolder.getApplicationContext()
        ApplyEffectHelper.applyMakeupToBitmap(context, srcBmp, listOf(profile), faceList[0], null)
        return true
    }

    /**
     * Recycles every held bitmap and clears all per-image state. The isRecycled check matters
     * because the three fields can point to one object, which would otherwise be recycled more
     * than once.
     */
    fun resetState() {
        listOf(srcBitmap, resultBitmap, originalBitmap).filterNotNull().forEach { b ->
            if (b.isRecycled == false) {
                b.recycle()
            }
        }
        srcBitmap = null
        resultBitmap = null
        originalBitmap = null
        maxPreviewSize = 1600
        sourceImageSize = listOf()
        previewImageSize = listOf()
        faceList.clear()
    }

    /**
     * Runs face detection on srcBitmap, replaces faceList with what it finds, and returns the map
     * from buildDetectionResult plus detectedSourceImageSize. Later calls that take a faceIndex
     * refer to this list, so detection must be redone after a new source image.
     */
    fun detectFaceRect(): Any? {
        val detectBitmap = srcBitmap
        if (detectBitmap == null) {
            throw EffectException(ErrorCode.INVALID_RESOURCE, "[EffectServicePlugin] detectFaceRect() srcBmp is null")
        }
        val detectBitmapSize = listOf(detectBitmap.width, detectBitmap.height)
        Logger.debug("EffectServicePlugin", "[EffectServicePlugin] detectFaceRect() sourceImageSize=$sourceImageSize" +
            ", previewImageSize=$previewImageSize, detectBitmapSize=${detectBitmap.width}x${detectBitmap.height}" +
            ", maxPreviewImageSize=$maxPreviewSize")
        faceList = ApplyEffectHelper.getFaceDataList(detectBitmap)
        val sb = StringBuilder()
        for (i in faceList.indices) {
            val d = faceList[i]
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append("#$i(left=${d.rect.left}, top=${d.rect.top}, right=${d.rect.right}" +
                ", bottom=${d.rect.bottom})")
        }
        Logger.debug("EffectServicePlugin", "[EffectServicePlugin] detectFaceRect()" +
            " detectedFaceCount=${faceList.size}, detectedFaceRects=[$sb]")
        val result = ApplyEffectHelper.buildDetectionResult(faceList, detectBitmapSize, sourceImageSize, false, false).toMutableMap()
        result["detectedSourceImageSize"] = ArrayList<Any>(sourceImageSize)
        return result
    }

    /**
     * Arguments are [srcPathType, srcPath, filterAssetName, intensity, dstPath]. Decodes the file
     * at full size, detects faces on it, renders the filter into that bitmap in place and saves it
     * as JPEG at quality 95, touching no shared state. Returns false for an unknown path type,
     * missing assets or a rendering error.
     */
    fun exportFilterImageWithSource(
        call: MethodCall,
        assets: FlutterAssets?
    ): Boolean {
        val args = call.arguments as List<Any?>
        val srcPathType = args[0] as String
        val srcPath = args[1] as String
        val filterPath = args[2] as String
        val filterIntensity = args[3] as Double
        val dstPath = args[4] as String
        val inputPath = MiscUtilsPlugin.resolvePath(srcPathType, srcPath) ?: return false
        val inputBitmap = BitmapFactory.decodeFile(File(inputPath).absolutePath)
        val faceList = ApplyEffectHelper.getFaceDataList(inputBitmap!!)
        if (assets == null) return false

        try {
            val path = "asset://" + assets.getAssetFilePathByName(filterPath)
            val inputBuffer = ImageBufferWrapper(inputBitmap)
            ApplyEffectHelper.renderWithName(inputBuffer, path, filterIntensity.toFloat() * 100, faceList, null)
            inputBuffer.copyToBitmap(inputBitmap)
        } catch (t: Throwable) {
            return false
        }
        ImageCodec.saveBitmap(inputBitmap, dstPath, 95)
        return true
    }

    /**
     * Writes resultBitmap as JPEG at quality 95 to the given path and returns whether saving
     * succeeded. Returns false when there is no result yet.
     */
    fun exportImage(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val dstPath = args[0] as String
        val outBmp = resultBitmap ?: return false
        return ImageCodec.saveBitmap(outBmp, dstPath, 95)
    }

    /**
     * Arguments are [srcPathType, srcPath, profiles, dstPath, faceHint?, faceIndex?]. Works on a
     * fresh full-size decode with its own detection, so shared state is untouched. Returns false
     * for an unknown path type, an image without faces or an out-of-range index.
     */
    fun exportProfileImageWithSource(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val srcPathType = args[0] as String
        val srcPath = args[1] as String
        val profileMap = args[2] as Map<String, Map<String, Any>>
        val dstPath = args[3] as String
        val inputPath = MiscUtilsPlugin.resolvePath(srcPathType, srcPath) ?: return false
        val inputBitmap = BitmapFactory.decodeFile(File(inputPath).absolutePath)
        val profileList = ApplyEffectHelper.createProfiles(profileMap)
        val faceList = ApplyEffectHelper.getFaceDataList(inputBitmap!!)
        if (!faceList.isEmpty() && inputBitmap != null) {
            val list = if (args.size > 4) args[4] as? List<Any?> else null
            val index = args.getOrNull(5) as? Int

            var outputBitmap: Bitmap
            // An explicit face index wins. Without an index or a hint list, profiles are stacked
            // on the first faces, up to three, each pass drawing onto the previous output, so five
            // faces get faces 0, 1 and 2 done. A hint list picks the best matching face, falling
            // back to face 0 when the match index is negative.
            if (index != null) {
                if (index !in faceList.indices) return false
                val context = AppContextHolder.getApplicationContext()
                outputBitmap = ApplyEffectHelper.applyMakeupToBitmap(context, inputBitmap, profileList, faceList[index], null)
            } else if (list == null) {
                outputBitmap = inputBitmap
                val limit = minOf(faceList.size, 3)
                for (i in 0 until limit) {
                    val context = AppContextHolder.getApplicationContext()
                    outputBitmap = ApplyEffectHelper.applyMakeupToBitmap(context, outputBitmap, profileList, faceList[i], null)
                }
            } else {
                val matchIndex = ApplyEffectHelper.findBestMatchingFace(list, faceList)
                val safeIndex = if (matchIndex < 0) 0 else matchIndex
                val context = AppContextHolder.getApplicationContext()
                outputBitmap = ApplyEffectHelper.applyMakeupToBitmap(context, inputBitmap, profileList, faceList[safeIndex], null)
            }
            ImageCodec.saveBitmap(outputBitmap, dstPath, 95)
            return true
        }
        return false
    }

    /**
     * Stores the engine's assets and context and registers this object as the handler of the
     * plugins.yce/venusService channel.
     */
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        Logger.debug("EffectServicePlugin", "onAttachedToEngine")
        assets = binding.flutterAssets
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/venusService").apply {
            setMethodCallHandler(this@EffectServicePlugin)
        }
    }

    /**
     * Drops the handler and the engine references. The bitmaps and face list stay until a reset
     * call.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        Logger.debug("EffectServicePlugin", "onDetachedFromEngine")
        assets = null
        appContext = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Each call is launched on the main-thread scope, run inside handleCall on the single-thread
     * dispatcher, and answered once that finishes. Success sends the handler's return value, and
     * an unknown method gets notImplemented. A thrown error is sent with the exception message as
     * its code, or the text null when there is no message.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        Logger.debug("EffectServicePlugin", "[onMethodCall] " + call.method)
        scope.launch {
            // Calls run one at a time on the plugin's single-thread executor
            val r = withContext(dispatcher) {
                handleCall(call)
            }
            when (r.first) {
                ResultStatus.Success -> {
                    result.success(r.second)
                }
                ResultStatus.NonImplement -> {
                    result.notImplemented()
                }
                ResultStatus.Error -> {
                    result.error("${r.second}", null, null)
                }
            }
        }
    }

    /**
     * Arguments are [srcPathType, srcPath, profiles, dstPath, faceIndex, maxPreviewSize]. Reloads
     * the source file at the given preview limit and scales the chosen face from srcBitmap
     * coordinates by the width ratio. It then renders the profiles, enlarges the output back to
     * the file's original size and saves it at quality 95. Any missing or mistyped argument, a
     * missing source or a bad faceIndex returns false before loading.
     */
    fun flattenHistoryImageWithSource(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>? ?: return false
        if (args.size < 6) return false
        val faceIndex = args[4] as? Int ?: return false
        val maxPreviewSize = args[5] as? Int ?: return false
        val bitmap = srcBitmap ?: return false
        if (faceIndex < 0 || faceIndex >= faceList.size) return false
        val srcPathType = args[0] as? String ?: return false
        val srcPath = args[1] as? String ?: return false
        val profileMap = args[2] as? Map<String, Map<String, Any>> ?: return false
        val dstPath = args[3] as? String ?: return false
        val effectImage = loadImage("[EffectServicePlugin] flattenHistoryImageWithSource()",
            srcPathType, srcPath, maxPreviewSize)
        // If srcBitmap is 800 pixels wide and the reloaded image is 1200 wide, the scale is 1.5
        // and the face data is enlarged to match.
        val scale = effectImage.bitmap.width.toDouble() / bitmap.width
        val adjustedFaceData = ApplyEffectHelper.scaleFaceData(faceList[faceIndex], scale, false)
        val profileList = ApplyEffectHelper.createProfiles(profileMap)
        val context = AppContextHolder.getApplicationContext()
        val outputBitmap = ApplyEffectHelper.applyMakeupToBitmap(context, effectImage.bitmap, profileList, adjustedFaceData, null)
        val resizedBitmap = Bitmap.createScaledBitmap(outputBitmap, effectImage.originalWidth,
            effectImage.originalHeight, true)
        // createScaledBitmap can return its input when no scaling is needed, so the output is only
        // recycled when a separate bitmap was made.
        if (resizedBitmap != outputBitmap && outputBitmap.isRecycled == false) {
            outputBitmap.recycle()
        }
        return ImageCodec.saveBitmap(resizedBitmap, dstPath, 95)
    }

    /**
     * Reads the named arguments image (encoded bytes), detectShoulder and useStickerAlignData. The
     * two flags default to false, and missing image bytes give null.
     */
    fun getFaceDetectionResult(call: MethodCall): Map<String, Any?>? {
        val imageData = call.argument<ByteArray>("image") ?: return null
        val detectShoulder = call.argument<Boolean>("detectShoulder") ?: false
        val useStickerAlignData = call.argument<Boolean>("useStickerAlignData") ?: false
        return buildFaceDetectionResult(imageData, detectShoulder, useStickerAlignData)
    }

    /**
     * Decodes the bytes with an 800-pixel limit through loadImageToLimit, detects faces with
     * contours on that bitmap, and builds the detection map from both the decoded and original
     * sizes. shoulderList holds one entry when shoulders were requested and is empty otherwise.
     * Unreadable bytes give null, and the shared face and bitmap fields are not touched.
     */
    fun buildFaceDetectionResult(imageData: ByteArray, detectShoulder: Boolean, useStickerAlignData: Boolean): Map<String, Any?>? {
        val effectImage = ImageCodec.loadImageToLimit(imageData, 800)
        if (effectImage == null) {
            Logger.warn("EffectServicePlugin", "[getFaceDetectionResult] can't load image")
            return null
        }
        val (originalWidth, originalHeight, inputBitmap) = effectImage
        val shoulderList = ArrayList<Any>()
        if (detectShoulder) {
            val shoulderResult = buildShoulderResult(inputBitmap, originalWidth, originalHeight)
            shoulderList.add(shoulderResult)
        }
        val faceList = ApplyEffectHelper.getFaceDataList(inputBitmap, needAlignment = true,
            useLiveAlignment = useStickerAlignData)
        val result = ApplyEffectHelper.buildDetectionResult(faceList, listOf(inputBitmap.width, inputBitmap.height),
            listOf(originalWidth, originalHeight), useStickerAlignData, true).toMutableMap()
        result["shoulderList"] = shoulderList
        return result
    }

    /**
     * Takes the encoded image bytes as the whole argument. Returns each face's box as left, top,
     * width and height in the decoded bitmap's pixels, plus heightRatio, the box height over the
     * bitmap height; a 200-pixel-high face in an 800-pixel-high bitmap gives 0.25. Detection skips
     * landmarks, attributes and segmentation.
     */
    fun getFaceRectsAndRatio(call: MethodCall): List<Map<String, Any>>? {
        val imageData = call.arguments as ByteArray?
        if (imageData == null) {
            Logger.warn("EffectServicePlugin", "[getFaceRectsAndRatio] Invalid imageData!")
            return null
        }
        val image = ImageCodec.loadImageToLimit(imageData, 800)
        if (image == null) {
            Logger.warn("EffectServicePlugin", "[getFaceRectsAndRatio] can't load image")
            return null
        }
        val (_, _, inputBitmap) = image
        val faceList = ApplyEffectHelper.getFaceDataList(inputBitmap, needAlignment = false,
            needMetadata = false, needMouthOpen = false)
        // The list starts as nulls sized to the face count and every slot is filled below, so
        // filterNotNull only changes the element type.
        val result: MutableList<Map<String, Any>?> = arrayOfNulls<Map<String, Any>>(faceList.size).toMutableList()
        for (i in faceList.indices) {
            val rect = faceList[i].rect
            result[i] = mapOf(
                "left" to rect.left,
                "width" to (rect.right - rect.left),
                "top" to rect.top,
                "height" to (rect.bottom - rect.top),
                "heightRatio" to ((rect.bottom - rect.top).toDouble() / inputBitmap.height)
            )
        }
        return result.filterNotNull()
    }

    /**
     * Arguments are [srcFilepath, dstDir]. Decodes the file at full size, turns it upright by
     * EXIF, crops each detected face box and saves it as a UUID-named JPEG in dstDir. Returns a
     * map from each saved path to its box as [left, top, right, bottom], which is empty when the
     * file cannot be decoded.
     */
    fun getFaceThumbnail(call: MethodCall): Map<String, List<Int>> {
        val args = call.arguments as List<String>
        val srcFilepath = args[0]
        val dstDir = args[1]

        val map = mutableMapOf<String, List<Int>>()
        val inputBitmap = BitmapFactory.decodeFile(srcFilepath)
        val rotateBitmap = applyExifOrientation(inputBitmap, srcFilepath) ?: return map
        val faceList = ApplyEffectHelper.getFaceDataList(rotateBitmap, needAlignment = false,
            needMetadata = false, needMouthOpen = false)
        for (i in faceList.indices) {
            val rect = faceList[i].rect
            val rectArray = listOf(rect.left, rect.top, rect.right, rect.bottom)
            val rectBitmap = Bitmap.createBitmap(rotateBitmap, rect.left, rect.top,
                rect.right - rect.left, rect.bottom - rect.top)
            val randomFilepath = "$dstDir${File.separator}${UUID.randomUUID()}.jpg"
            ImageCodec.saveBitmap(rectBitmap, randomFilepath, 95)
            rectBitmap.recycle()
            map[randomFilepath] = rectArray
        }
        rotateBitmap.recycle()
        return map
    }

    /**
     * Returns shoulder points in original-image pixels; all four stay 0.0 when no pose estimator
     * was created. The estimator's upper anchor fills the left shoulder and its lower anchor the
     * right, each multiplied by the original size, so an anchor x of 0.25 on a 2000-pixel-wide
     * image gives 500.
     */
    fun buildShoulderResult(inputBitmap: Bitmap, originalWidth: Int, originalHeight: Int): Map<String, Any> {
        val result: MutableMap<String, Any> = mutableMapOf(
            "leftShoulderX" to 0.0f,
            "leftShoulderY" to 0.0f,
            "rightShoulderX" to 0.0f,
            "rightShoulderY" to 0.0f
        )
        val fxEngine = fxEngine
        if (fxEngine != null) {
            // Input and size are set before detectPose and refineLandmarks run, and the anchors
            // are read only after both.
            fxEngine.setInputBitmap(inputBitmap)
            fxEngine.setInputSize(SizeF(originalWidth.toFloat(), originalHeight.toFloat()))
            fxEngine.detectPose()
            fxEngine.refineLandmarks()
            result["leftShoulderX"] = fxEngine.getUpperAnchorX() * originalWidth
            result["leftShoulderY"] = fxEngine.getUpperAnchorY() * originalHeight
            result["rightShoulderX"] = fxEngine.getLowerAnchorX() * originalWidth
            result["rightShoulderY"] = fxEngine.getLowerAnchorY() * originalHeight
            // Afterwards the estimator is given a 1x1 bitmap, so the last input it holds is no
            // longer the detection bitmap.
            fxEngine.setInputBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        }
        Logger.debug("EffectServicePlugin", "getShoulderResult $result")
        return result
    }

    /**
     * Builds a new pose estimator from the model path in the first argument, or null when no
     * arguments are sent, and loads its models. This replaces any earlier estimator and reports
     * success unless loading throws.
     */
    fun createShoulderEffect(call: MethodCall): Map<String, Boolean> {
        Logger.debug("EffectServicePlugin", "[initPoseEstimation] ${call.arguments}")
        val args = call.arguments as List<Any?>?
        val modelPath = args?.get(0) as String?
        fxEngine = PoseEstimator().apply {
            setModelPath(modelPath)
            loadModels()
        }
        return mapOf("success" to true)
    }

    /**
     * Calls ApplyEffectHelper.initEngine and then clears all image state. clearSourceImage does
     * the same reset but calls releaseEngine instead.
     */
    fun releaseVenusModel(): Boolean {
        ApplyEffectHelper.initEngine()
        resetState()
        return true
    }

    /**
     * Rotates by the given degrees with filtering. An angle of 0 returns the same object, not a
     * copy.
     */
    fun rotateBitmap(inputBitmap: Bitmap, rotateDegrees: Int): Bitmap {
        var bitmap: Bitmap
        if (rotateDegrees != 0) {
            val matrix = Matrix().apply { postRotate(rotateDegrees.toFloat()) }
            bitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.width, inputBitmap.height, matrix, true)
        } else {
            bitmap = inputBitmap
        }
        return bitmap
    }

    /**
     * Argument is [rid]. Makes the current result the new source so further effects build on it,
     * saves the previous source as the original if none was kept, and shows it. Source and result
     * then share one bitmap, which the recycle checks elsewhere account for. Returns false when
     * there is no result.
     */
    fun setResultAsSource(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val rid = args[0] as Int
        val bmp = resultBitmap ?: return false
        if (originalBitmap == null) {
            originalBitmap = srcBitmap
        }
        srcBitmap = bmp
        TexturePlugin.getInstance()?.updateTexture(bmp, rid.toLong())
        return true
    }

    /**
     * Arguments are [pathType, path, rid]. Loads an image at the current maxPreviewSize, makes it
     * the result and shows it. The previous result is recycled only when neither the source nor
     * the original still points to it.
     */
    fun setResultImage(call: MethodCall): Boolean {
        val args = call.arguments as List<Any?>
        val pathType = args[0] as String
        val path = args[1] as String
        val rid = args[2] as Int

        val effectImage = loadImage("[EffectServicePlugin] setResultImage()", pathType, path, maxPreviewSize)
        if (resultBitmap != null && resultBitmap != srcBitmap && resultBitmap != originalBitmap && resultBitmap?.isRecycled == false) {
            resultBitmap?.recycle()
        }
        resultBitmap = effectImage.bitmap
        TexturePlugin.getInstance()?.updateTexture(effectImage.bitmap, rid.toLong())
        return true
    }

    /**
     * Maps each channel method name to its handler and wraps the return value as Success. Names
     * not listed become NonImplement, and any Throwable, including EffectException from loadImage
     * or the detection calls, becomes Error carrying its message.
     */
    private fun handleCall(call: MethodCall): Pair<ResultStatus, Any?> {
        return try {
            when (call.method) {
                "clearSourceImage" -> Pair(ResultStatus.Success, clearSourceImage())
                "releaseVenusModel" -> Pair(ResultStatus.Success, releaseVenusModel())

                "setSourceImage" -> Pair(ResultStatus.Success, setSourceImage(call))
                "getFaceDetectionResult" -> Pair(ResultStatus.Success, getFaceDetectionResult(call))

                "setResultAsSource" -> Pair(ResultStatus.Success, setResultAsSource(call))
                "applyToTexture" -> Pair(ResultStatus.Success, applyToTexture(call))
                "switchTextureImage" -> Pair(ResultStatus.Success, switchTextureImage(call))

                "createShoulderEffect" -> Pair(ResultStatus.Success, createShoulderEffect(call))

                "setResultImage" -> Pair(ResultStatus.Success, setResultImage(call))
                "exportImage" -> Pair(ResultStatus.Success, exportImage(call))
                "exportProfileImageWithSource" -> Pair(ResultStatus.Success, exportProfileImageWithSource(call))
                "exportFilterImageWithSource" -> Pair(ResultStatus.Success, exportFilterImageWithSource(call, assets))

                "applyEffectFilter" -> Pair(ResultStatus.Success, applyEffectFilter(call, assets))
                "clearCacheMode" -> Pair(ResultStatus.Success, clearCacheMode())
                "detectFaceRect" -> Pair(ResultStatus.Success, detectFaceRect())
                "flattenHistoryImageWithSource" -> Pair(ResultStatus.Success, flattenHistoryImageWithSource(call))
                "getFaceThumbnail" -> Pair(ResultStatus.Success, getFaceThumbnail(call))
                "getFaceRectsAndRatio" -> Pair(ResultStatus.Success, getFaceRectsAndRatio(call))
                else -> Pair(ResultStatus.NonImplement, null)
            }
        } catch (t: Throwable) {
            Pair(ResultStatus.Error, t.message)
        }
    }

    /**
     * Releases the engine through ApplyEffectHelper.releaseEngine, then recycles and clears all
     * image state.
     */
    private fun clearSourceImage(): Boolean {
        ApplyEffectHelper.releaseEngine()
        resetState()
        return true
    }

    companion object {
        /**
         * Allows at most one thread, so handlers never overlap on the shared bitmaps and face
         * list. allowCoreThreadTimeOut with a 30-second keep-alive lets even that thread end after
         * 30 idle seconds; the next task starts a new one.
         */
        private val executor = ScheduledThreadPoolExecutor(1, ThreadFactories.named("EffectServicePlugin_Executor")).apply {
            setKeepAliveTime(30, TimeUnit.SECONDS)
            maximumPoolSize = 1
            allowCoreThreadTimeOut(true)
        }

        /**
         * Coroutine view of the executor, used by onMethodCall to run handleCall.
         */
        val dispatcher = executor.asCoroutineDispatcher()

        /**
         * Scope in which onMethodCall launches its coroutines. Its Job has no parent, and nothing
         * in this class cancels it.
         */
        val scope = CoroutineScope(Dispatchers.Main + Job())
    }
}
