/*
 * Exposes an on-device face engine to Flutter over the "plugins.yce/venusService" method channel.
 * It finds faces and landmarks in image bytes, keeps one source photo with its detected faces, and
 * returns JPEG bytes with makeup or a color filter applied. onAttachedToEngine registers the
 * handler and starts the model load on an io thread, and each handler that analyzes images calls
 * waitModelLoaded before using the engine. setSourceImage fills sourceBitmap and faceList, which
 * applyProfiles and applyEffectFilter read; clearSourceImage drops the bitmap but leaves faceList.
 * The two detection calls keep no state: they decode a downsampled copy, analyze it and scale
 * landmarks back to source pixels.
 */
package app.makeup.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.makeup.effect.MakeupRenderer
import app.makeup.effect.ToggleProfile
import app.makeup.feature.MakeupType
import app.venus.VenusPhotoHolder
import base.AppContextHolder
import com.torletro.youcammakeup.core.VenusEngine
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData
import com.torletro.youcammakeup.jniproxy.UIFaceMetadata
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector
import com.torletro.youcammakeup.jniproxy.UIFaceRect
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector
import com.renvivel.yce.effectservice.ImageBufferWrapper
import app.face.FaceData
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import com.pf.common.utility.Logger
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.collections.ArrayList
import kotlin.collections.HashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class VenusEffectPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Cleared in releaseResources when the plugin detaches.
     */
    private val resultCache = HashMap<String, Disposable>()

    /**
     * Full-size decode of the last image passed to setSourceImage; null until then, after
     * clearSourceImage, or when that image had no face.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * One entry per face found in sourceBitmap, in engine order; emptied at the start of every
     * setSourceImage call.
     */
    private val faceList: MutableList<FaceData> = ArrayList()

    private var assets: FlutterPlugin.FlutterAssets? = null
    private var context: Context? = null
    /**
     * Created on attach and disposed in releaseResources on detach.
     */
    private var disposable: CompositeDisposable? = null

    private var channel: MethodChannel? = null


    /**
     * Dispatches by method name; any name not listed gets notImplemented, so the Dart side
     * receives a MissingPluginException-style error rather than a null result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG, call.method.toString())

        when (call.method) {
            "getFaceFeaturePoints" -> {
                getFaceFeaturePoints(call, result)
            }
            "applyProfiles" -> {
                applyProfiles(call, result)
            }
            "getAIAvatarFaceDetectionResult" -> {
                getAIAvatarFaceDetectionResult(call, result)
            }
            "setSourceImage" -> {
                setSourceImage(call, result)
            }
            "clearSourceImage" -> {
                clearSourceImage(result)
            }
            "applyEffectFilter" -> {
                applyEffectFilter(call, result, assets)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun applyEffectFilter(
        call: MethodCall,
        result: MethodChannel.Result,
        assets: FlutterPlugin.FlutterAssets?
    ) {
        // Expects a two-element list, an asset file name then a Double strength; other shapes
        // throw ClassCastException here.
        val args: List<*> = call.arguments as List<*>
        val fileName = args[0] as String
        val rate = args[1] as Double
        val bitmapSource = sourceBitmap
        if (bitmapSource == null || assets == null) {
            // Source image is not set
            result.success(null)
            return
        }

        val path = "asset://" + assets.getAssetFilePathByName(fileName)
        // Filters a copy so sourceBitmap stays unedited and later calls start from the original
        // photo.
        val bitmap = bitmapSource.copy(Bitmap.Config.ARGB_8888, false)
        val imgBuf = ImageBufferWrapper(bitmap)
        // Only the first detected face is passed to the filter; null when setSourceImage found
        // none or was never called.
        val faceData = if (faceList.isNotEmpty()) faceList[0] else null
        // The native work runs on an io thread, and the reply is sent on the main thread.
        // doFinally releases the buffer on both success and error, after the result handlers run.
        Completable.fromAction { applyFilterTask(imgBuf, path, rate, faceData, bitmap) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { imgBuf.release() }
            .subscribe(
                { sendBitmapResult(bitmap, result) }
            ) { e -> sendFilterError(result, e) }

    }

    /**
     * Arguments map a profile key to its settings map; values that are not maps are skipped, and
     * keys that parse to the same MakeupType keep the last one seen.
     */
    private fun applyProfiles(call: MethodCall, result: MethodChannel.Result) {
        VenusEngine.getInstance().waitModelLoaded()
        val patterns = mutableMapOf<MakeupType, ToggleProfile>()
        val profileMap: Map<String, Any?> = call.arguments as Map<String, Any?>
        profileMap.keys.forEach { it ->
            val pats = mutableListOf<Map<*, *>>()
            val patRaw = profileMap.getValue(it)
            if (patRaw is Map<*, *>) {
                pats.add(patRaw)
            }
            pats.forEach { pat ->
                val makeup = MakeupRenderer.parseProfile(it, pat as Map<String, Any>)
                if (makeup != null)
                    patterns[makeup.first] = makeup.second
            }
        }
        // Returns null unless setSourceImage has stored both a bitmap and at least one face.
        if (faceList.isNotEmpty()) {
            var resultBitmap: Bitmap? = sourceBitmap
            var temp: Bitmap? = null
            if (resultBitmap != null) {
                // Each face is drawn onto the bitmap produced for the previous face, so makeup
                // accumulates on one image. Only indices 0, 1 and 2 have a branch, so a fourth
                // face or later leaves the result unchanged.
                for (index in 0..(faceList.size - 1)) {
                    when (index) {
                        0 -> {
                            resultBitmap = MakeupRenderer.applyMakeup(
                                AppContextHolder.getApplicationContext(),
                                resultBitmap!!,
                                patterns,
                                faceList[index],
                            )
                            temp = resultBitmap
                        }
                        1 -> {
                            resultBitmap = MakeupRenderer.applyMakeup(
                                AppContextHolder.getApplicationContext(),
                                resultBitmap!!,
                                patterns,
                                faceList[index],
                            )
                            temp = resultBitmap
                        }
                        2 -> {
                            resultBitmap = MakeupRenderer.applyMakeup(
                                AppContextHolder.getApplicationContext(),
                                resultBitmap!!,
                                patterns,
                                faceList[index],
                            )
                            temp = resultBitmap
                        }
                    }
                }
                if (temp != null) {
                    val bytes = ByteArrayOutputStream()
                    // JPEG at quality 90; the bytes go straight back to Dart.
                    temp.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                    result.success(bytes.toByteArray())
                    return
                }
            }
        }
        result.success(null)
    }

    /**
     * Recycling frees the pixels at once; faceList is kept, but applyEffectFilter and
     * applyProfiles both return null while sourceBitmap is null.
     */
    private fun clearSourceImage(result: MethodChannel.Result) {
        sourceBitmap?.recycle()
        sourceBitmap = null
        result.success(true)
    }

    /**
     * Converts each point, a list of Numbers from the holder, into a list of Doubles, keeping the
     * point order and the coordinate order inside each point.
     */
    private fun buildLandmarkList(data: UIFaceAlignmentData): List<List<Double>> {
        // The engine lists the points of its alignment data in this order.
        val landmarkList: MutableList<Any> = mutableListOf()
        VenusPhotoHolder.getInstance().getLandmarks(data, landmarkList)
        return landmarkList.map { point -> (point as List<*>).map { (it as Number).toDouble() } }
    }

    /**
     * Returns null for missing bytes or no face; otherwise it returns a map whose "rects" and
     * "landmarks" lists hold one entry per face, in the same order, all in source-image pixels.
     */
    private fun getAIAvatarFaceDetectionResult(call: MethodCall, result: MethodChannel.Result) {
        VenusEngine.getInstance().waitModelLoaded()

        val args: ByteArray? = call.arguments as ByteArray?
        if (args == null) {
            Logger.w(TAG, "Invalid imageData!")
            result.success(null)
            return
        }

        val bitmapOps = BitmapFactory.Options()
        // Reads only the header, so outWidth and outHeight give the full source size used for
        // scaling and crop bounds.
        ImageUtils.decodeBounds(args, bitmapOps)
        // Decodes a smaller copy for analysis, sized with the 800 argument; a failed decode makes
        // the !! below throw.
        val bitmap = ImageUtils.decodeSampled(args, 800)
        val imgBuf = ImageBufferWrapper(bitmap!!)
        val imageData = imgBuf.imageBuffer
        val faceCount = VenusEngine.getInstance().analyzeImage(imageData)

        if (faceCount <= 0) {
            // No face found
            imgBuf.release()
            result.success(null)
            return
        } else {
            Logger.d(
                TAG,
                "source: ${bitmapOps.outWidth}x${bitmapOps.outHeight}"
            )

            Logger.d(
                TAG,
                "resized: ${imgBuf.width}x${imgBuf.height}"
            )
        }

        // Fill in rect information of detected faces
        val faceArray = UIFaceRectVector()
        VenusEngine.getInstance().getFaceInfos(faceCount, faceArray)
        Logger.d(TAG, "faceCount: $faceCount")
        val landmarksArray: MutableList<Any> = ArrayList()
        val cropArray: MutableList<Any> = ArrayList()
        // Landmarks come from the downsampled image. Multiplying by this ratio maps them back to
        // the source pixels. If imgBuf.width were 800 for a 3200-wide source, scale is 4 and
        // (100,50) becomes (400,200).
        val scale = bitmapOps.outWidth.toDouble() / imgBuf.width.toDouble()

        // Each face rectangle from getFaceInfos is turned into alignment data, then into
        // landmarks, then into a crop.
        for (faceIndex in 0 until faceCount) {
            val alignmentData = UIFaceAlignmentData()
            VenusEngine.getInstance().getFaceAlignmentData(faceArray.get(faceIndex), alignmentData)

            val landmarkList: List<List<Double>> = buildLandmarkList(alignmentData)
            // The same width-based ratio is applied to y as to x, which assumes the downsample
            // kept the aspect ratio.
            val scaledLandmarkList: List<List<Double>> = landmarkList.map {
                listOf(it[0] * (scale), it[1] * (scale))
            }
            landmarksArray.add(scaledLandmarkList)

            // computeCropRect throws when its square cannot fit either axis; nothing here catches
            // that.
            val cropRect = computeCropRect(
                SizeF(bitmapOps.outWidth.toFloat(), bitmapOps.outHeight.toFloat()),
                scaledLandmarkList
            )
            cropArray.add(
                mapOf(
                    "left" to cropRect.left.toDouble(),
                    "top" to cropRect.top.toDouble(),
                    "width" to cropRect.width().toDouble(),
                    "height" to cropRect.height().toDouble(),
                )
            )
        }
        imgBuf.release()
        // The engine buffer is released before replying; the landmark lists are plain Kotlin
        // values by then.
        result.success(
            mapOf(
                "rects" to cropArray,
                "landmarks" to landmarksArray
            )
        )
    }

    /**
     * Same detection path as getAIAvatarFaceDetectionResult, without crops. Failure cases reply
     * with an empty list rather than null, so callers can always iterate the result.
     */
    private fun getFaceFeaturePoints(call: MethodCall, result: MethodChannel.Result) {
        VenusEngine.getInstance().waitModelLoaded()

        val args: ByteArray? = call.arguments as ByteArray?
        if (args == null) {
            Logger.w(TAG, "Invalid imageData!")
            result.success(listOf<Any>())
            return
        }

        val bitmapOps = BitmapFactory.Options()
        ImageUtils.decodeBounds(args, bitmapOps)
        val bitmap = ImageUtils.decodeSampled(args, 800)
        val imgBuf = ImageBufferWrapper(bitmap!!)
        val imageData = imgBuf.imageBuffer
        val faceCount = VenusEngine.getInstance().analyzeImage(imageData)

        if (faceCount <= 0) {
            // No face found
            imgBuf.release()
            result.success(listOf<Any>())
            return
        } else {
            Logger.d(
                TAG,
                "source: ${bitmapOps.outWidth}x${bitmapOps.outHeight}"
            )

            Logger.d(
                TAG,
                "resized: ${imgBuf.width}x${imgBuf.height}"
            )
        }

        // Fill in rect information of detected faces
        val faceArray = UIFaceRectVector()
        VenusEngine.getInstance().getFaceInfos(faceCount, faceArray)
        Logger.d(TAG, "faceCount: $faceCount")
        val faceLandmarks: MutableList<Any> = ArrayList()
        // Maps downsampled landmarks back to source pixels; a source twice the analyzed width
        // doubles every coordinate.
        val scale = bitmapOps.outWidth.toDouble() / imgBuf.width.toDouble()

        for (faceIndex in 0 until faceCount) {
            val alignmentData = UIFaceAlignmentData()
            VenusEngine.getInstance().getFaceAlignmentData(faceArray.get(faceIndex), alignmentData)

            val landmarkList: List<List<Double>> = buildLandmarkList(alignmentData)
            val scaledLandmarkList: List<List<Double>> = landmarkList.map {
                listOf(it[0] * (scale), it[1] * (scale))
            }
            faceLandmarks.add(scaledLandmarkList)
        }
        imgBuf.release()
        result.success(faceLandmarks)
    }

    /**
     * Runs initEngine off the main thread and delivers completion on it; onAttachedToEngine is its
     * caller.
     */
    private fun createInitTask(): Completable {
        return Completable.fromAction { initEngine() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sets the engine's paths before waitModelLoaded, so the model load can find its files.
     */
    private fun initEngine() {
        VenusEngine.getInstance().applyInternalPaths(true)
        VenusEngine.getInstance().applyEmulationPaths()
        VenusEngine.getInstance().waitModelLoaded()
    }

    /**
     * Synchronized so two calls cannot both see a non-null disposable and dispose it twice.
     */
    @Synchronized
    private fun releaseResources() {
        if (disposable != null) {
            disposable!!.dispose()
            disposable = null
        }

        resultCache.clear()
    }

    /**
     * Replies true when faces were stored, false when none were found, and null for unreadable
     * arguments; any earlier faces are discarded first either way.
     */
    private fun setSourceImage(call: MethodCall, result: MethodChannel.Result) {
        VenusEngine.getInstance().waitModelLoaded()
        faceList.clear()

        val args: List<*> = call.arguments as List<*>
        // The image bytes must be the first list element; a non-ByteArray there gives null instead
        // of an exception.
        val imageData: ByteArray? = (args[0] as? ByteArray)

        if (imageData == null) {
            Logger.w(TAG, "Invalid imageData!")
            result.success(null)
            return
        }

        // Decoded at full size, not downsampled, so face data matches the pixels that later
        // filters and makeup use.
        sourceBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        val imgBuf = ImageBufferWrapper(sourceBitmap!!)
        val faceCount =
            VenusEngine.getInstance().analyzeImage(imgBuf.imageBuffer)
        // On no face, the decoded bitmap is recycled and cleared, so later filter and makeup calls
        // return null.
        if (faceCount <= 0) {
            // No face found
            Logger.w(TAG, "Face not found!")
            imgBuf.release()
            sourceBitmap?.recycle()
            sourceBitmap = null

            result.success(false)
            return
        }

        // Fill in rect information of detected faces
        val faceArray = UIFaceRectVector()
        VenusEngine.getInstance().getFaceInfos(faceCount, faceArray)
        Logger.d(TAG, "ｖ: $faceCount")
        val faceRectVec = UIFaceRectVector()
        val faceMetadataVec = UIFaceMetadataVector()
        VenusEngine.getInstance().getFaceInfos(faceCount, faceRectVec)
        VenusEngine.getInstance().getFaceMetadata(faceCount, faceMetadataVec)
        (0 until faceCount).forEach { index ->
            val rect = UIFaceRect(faceRectVec.get(index))
            val metadata = UIFaceMetadata(faceMetadataVec.get(index))
            val alignmentData = UIFaceAlignmentData()
            VenusEngine.getInstance().getFaceAlignmentData(rect, alignmentData)
            val isFrontal = VenusEngine.getInstance().detectOpenMouth(rect)
            // The FaceData index matches the engine's face order, and the rect, metadata and
            // alignment at that index all describe the same face.
            val faceData = FaceData(index)
            faceData.rect = rect
            faceData.metadata = metadata
            faceData.alignment = alignmentData
            val flags = FaceData.FaceFlags()
            flags.setFrontal(isFrontal)
            faceData.setFlags(flags)
            faceList.add(faceData)
        }
        // The buffer wraps sourceBitmap; only the wrapper is released, and the bitmap stays for
        // later calls.
        imgBuf.release()
        result.success(true)
    }

    ///CropRect
    private fun computeCropRect(imageSize: SizeF, landmarkPoints: List<List<Double>>): RectF {
        // Returns a square whose side is the distance between landmarks 8 and 17 times 5.5, capped
        // at the image's shorter side. It places the midpoint 40% of the side from the top,
        // centers it horizontally, then shifts the square back inside the image. For points
        // (300,400) and (200,400) in a 1000x800 image, the side is 550, the midpoint is (250,400),
        // and left is -25, which is clamped to 0. Top is 180 and bottom is 730, so the result is
        // (0,180,550,730).
        val ih = imageSize.height
        val iw = imageSize.width
        val rightNose = PointF(landmarkPoints[8][0].toFloat(), landmarkPoints[8][1].toFloat())
        val leftNose = PointF(landmarkPoints[17][0].toFloat(), landmarkPoints[17][1].toFloat())
        val midX = (rightNose.x + leftNose.x) / 2
        val midY = (rightNose.y + leftNose.y) / 2
        // The side is truncated to Int before the cap and before it is used as width and height.
        var lengthNose = (sqrt(
            (rightNose.x - leftNose.x).toDouble().pow(2.0) + (rightNose.y - leftNose.y).toDouble().pow(2.0)
        ) * 5.5f).toInt()
        if (lengthNose >= min(ih, iw).toInt()) {
            lengthNose = min(ih, iw).toInt()
        }
        val midYLength = lengthNose * 0.4f
        val left = midX - (lengthNose / 2.0f)
        val right = midX + (lengthNose / 2.0f)
        // With the side capped at the image width, a box can only overflow one edge, and the shift
        // below moves it back.
        if (left < 0f && right > iw) {
            throw Exception("Crop with failed")
        }
        var leftTrim = max(0.0f, left)
        // When only the right edge overflows, this moves the box left so it ends at iw, giving
        // left = iw - side.
        if (right > iw) {
            leftTrim -= (right - iw)
        }
        val top = midY - midYLength
        val bottom = midY + (lengthNose - midYLength)
        //Calculating if crop rect is out of range
        if (top < 0f && bottom > ih) {
            throw Exception("Crop height failed")
        }
        var topTrim = max(0.0f, top)
        // Same correction as above for the vertical axis: overflow at the bottom moves the box up
        // so it ends at ih.
        if (bottom > ih) {
            topTrim -= (bottom - ih)
        }
        return RectF(
            leftTrim,
            topTrim,
            leftTrim + lengthNose.toFloat(),
            topTrim + lengthNose.toFloat()
        )
    }

    /**
     * The subscription returned by subscribe is not kept, which is the check this annotation
     * suppresses.
     */
    @SuppressLint("CheckResult")
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onAttachedToEngine")
        assets = binding.flutterAssets
        context = binding.applicationContext
        // The Dart side must open a MethodChannel with this exact name to reach onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/venusService")
        channel?.setMethodCallHandler(this)

        // Start loading ML model
        disposable = CompositeDisposable()
        // Load failures are only logged. Later calls still run waitModelLoaded and then use the
        // engine.
        createInitTask().subscribe(
            {}
        ) { e -> logModelLoadError(e) }
    }

    /**
     * Unregisters the handler before releasing resources, so no new call arrives while disposal
     * runs.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.d(TAG, "onDetachedFromEngine")
        assets = null
        context = null
        channel?.setMethodCallHandler(null)
        channel = null

        // Release resources
        releaseResources()
    }

    companion object {
        private const val TAG = "EffectServicePlugin"

        /**
         * Runs on the io thread: it applies the color table to the wrapped buffer at strength rate
         * × 100 (0.5 becomes 50), then writes the buffer back into the copied bitmap.
         */
        private fun applyFilterTask(
            dst: ImageBufferWrapper, path: String, rate: Double,
            faceData: FaceData?, bitmap: Bitmap
        ) {
            MakeupRenderer.applyColorTable(
                dst,
                path,
                rate.toFloat() * 100,
                faceData,
            )
            dst.copyToBitmap(bitmap)
        }

        /**
         * Must run after applyFilterTask has copied the buffer into bitmap, or the original pixels
         * are sent.
         */
        private fun sendBitmapResult(bitmap: Bitmap, result: MethodChannel.Result) {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            result.success(bytes.toByteArray())
        }

        private fun sendFilterError(
            result: MethodChannel.Result,
            e: Throwable
        ) {
            Logger.e("applyEffectFilter", "error message $e")
            // Errors reach Dart as a null success, not as an error, so callers cannot tell a
            // failure from a missing source image.
            result.success(null)
        }

        private fun logModelLoadError(e: Throwable) {
            Logger.e(TAG, "load venus model failed", e)
        }
    }
}
