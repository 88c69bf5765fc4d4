/*
 * Serves a Flutter method channel that labels an image as "text", "anime" or "photo", and can
 * preload the models that this needs. Incoming calls are launched on the main-thread scope, run
 * through dispatch on a single worker thread, and their status is turned back into a channel
 * success, not-implemented or error reply. predictMode loads the image and pads it to a 1024
 * square with padToSquare. It then runs the text model through runDetector, and runs the anime
 * model only when the text score does not pass 0.5. Both model files are copied from assets into
 * filesDir on first use, or ahead of time by preloadModels.
 */
package aicolor.plugin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import app.concurrent.ThreadFactories
import app.plugin.MiscUtilsPlugin
import app.venus.ImageBuffers
import base.AppContextHolder
import com.torletro.youcammakeup.jniproxy.CUIRepairDetector
import com.pf.common.utility.AssetStreams
import com.pf.common.utility.Bitmaps as BitmapRecycler
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnhanceServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * A single worker thread means calls are handled one at a time, in the order they arrive. The
     * core thread may time out after 30 seconds idle, so an idle plugin holds no thread.
     */
    private val dispatcher: CoroutineDispatcher = ScheduledThreadPoolExecutor(1, ThreadFactories.named("EnhanceServicePlugin_Executor")).also {
        it.setKeepAliveTime(30L, TimeUnit.SECONDS)
        it.maximumPoolSize = 1
        it.allowCoreThreadTimeOut(true)
    }.asCoroutineDispatcher()
    private var channel: MethodChannel? = null

    /**
     * Any Throwable becomes an Error status whose payload is e.toString(). onMethodCall sends that
     * string as the channel error code.
     */
    private fun dispatch(call: MethodCall): Pair<ResultStatus, Any?> {
        return try {
            when (call.method) {
                "preloadModels" -> Pair(ResultStatus.Success, ensureModels())
                "getEnhanceMode" -> Pair(ResultStatus.Success, predictMode(call))
                else -> Pair(ResultStatus.NonImplement, null)
            }
        } catch (e: Throwable) {
            Logger.error("EnhanceServicePlugin", "dispatchMethod failed", e)
            Pair(ResultStatus.Error, e.toString())
        }
    }

    /**
     * Both model files are copied every time this is called, whatever already exists, and the
     * model directory is created first. An IOException from either copy propagates to the caller,
     * after the partly copied file is deleted, so the next existence check copies it again.
     */
    @Throws(IOException::class)
    fun copyModels() {
        val tex = File(AppContextHolder.getContext().filesDir, "model/config_modelText_260122_1024_text_260121_ResizeLongSize1024_padSymmetric_iter_80000_float32.tflite")
        File(tex.parent).mkdirs()
        try {
            FileUtils.copyStream(AssetStreams.openAsset("assets://model/config_modelText_260122_1024_text_260121_ResizeLongSize1024_padSymmetric_iter_80000_float32.tflite"), FileOutputStream(tex), true)
        } catch (e: IOException) {
            tex.delete()
            throw e
        }

        val anime = File(AppContextHolder.getContext().filesDir, "model/config_modelAnime_260512_1024_Anime_260512_SchedulerV2_augmentV2_iter_49000_float32.tflite")
        File(anime.parent).mkdirs()
        try {
            FileUtils.copyStream(AssetStreams.openAsset("assets://model/config_modelAnime_260512_1024_Anime_260512_SchedulerV2_augmentV2_iter_49000_float32.tflite"), FileOutputStream(anime), true)
        } catch (e: IOException) {
            anime.delete()
            throw e
        }
    }

    // Helper: pad image to square with symmetric padding. Returns new bitmap.
    fun padToSquare(src: Bitmap, target: Int): Bitmap {
        val w = src.width.toFloat()
        val h = src.height.toFloat()
        // The longer side is scaled to exactly target. For example, an 800x600 source with target
        // 1024 gives scale 1.28, rw 1024 and rh 768.
        val scale = target / maxOf(w, h)
        val rw = (w * scale).toInt()
        val rh = (h * scale).toInt()

        val resized = Bitmap.createScaledBitmap(src, rw, rh, true)

        // When the leftover is odd, the extra pixel goes to the right or bottom. In the 800x600
        // example, 1024-768=256 gives padTop 128 and padBottom 128, while padLeft and padRight are
        // 0.
        val padLeft = maxOf(target - rw, 0) / 2
        val padRight = maxOf(target - rw, 0) - padLeft
        val padTop = maxOf(target - rh, 0) / 2
        val padBottom = maxOf(target - rh, 0) - padTop

        // This always equals target on a side that was padded. It equals the scaled size on the
        // side that filled target.
        val dstWidth = rw + padLeft + padRight
        val dstHeight = rh + padTop + padBottom

        val dst = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // draw center region
        canvas.drawBitmap(resized, padLeft.toFloat(), padTop.toFloat(), paint)

        // Helpers to draw flipped copies. Draw source region then flip and draw into dst.
        fun drawFlipped(srcRect: Rect, dstRect: Rect, hflip: Boolean, vflip: Boolean) {
            // The piece is cut from the resized image, so only the part of srcRect within rw x rh
            // is drawn; a band deeper than the image (a panorama) keeps the rest empty. Each
            // piece is a temporary bitmap, freed in the finally block, unless createBitmap handed
            // back the whole resized image itself.
            val clip = Rect(srcRect)
            if (!clip.intersect(0, 0, rw, rh)) return
            val piece = Bitmap.createBitmap(resized, clip.left, clip.top, clip.width(), clip.height())
            try {
                val m = Matrix()
                val pivotX = dstRect.exactCenterX()
                val pivotY = dstRect.exactCenterY()
                // translate piece to its place in the destination, then flip around its center
                m.postTranslate((dstRect.left + clip.left - srcRect.left).toFloat(), (dstRect.top + clip.top - srcRect.top).toFloat())
                if (hflip || vflip) {
                    m.postScale(if (hflip) -1f else 1f, if (vflip) -1f else 1f, pivotX, pivotY)
                }
                canvas.drawBitmap(piece, m, paint)
            } finally {
                if (piece !== resized && !piece.isRecycled) piece.recycle()
            }
        }

        // top
        if (padTop > 0) {
            // The top band is filled from the first padTop rows of the resized image, flipped
            // vertically.
            val srcTop = Rect(0, 0, rw, padTop)
            val dstTop = Rect(padLeft, 0, padLeft + rw, padTop)
            drawFlipped(srcTop, dstTop, false, true)
        }

        // bottom
        if (padBottom > 0) {
            // The bottom band is filled from the last padBottom rows, flipped vertically.
            val srcBottom = Rect(0, rh - padBottom, rw, rh)
            val dstBottom = Rect(padLeft, padTop + rh, padLeft + rw, padTop + rh + padBottom)
            drawFlipped(srcBottom, dstBottom, false, true)
        }

        // left
        if (padLeft > 0) {
            // The side bands are filled from columns of the resized image, flipped horizontally.
            // They are drawn only when the image was narrower than target.
            val srcLeft = Rect(0, 0, padLeft, rh)
            val dstLeft = Rect(0, padTop, padLeft, padTop + rh)
            drawFlipped(srcLeft, dstLeft, true, false)
        }

        // right
        if (padRight > 0) {
            val srcRight = Rect(rw - padRight, 0, rw, rh)
            val dstRight = Rect(padLeft + rw, padTop, padLeft + rw + padRight, padTop + rh)
            drawFlipped(srcRight, dstRight, true, false)
        }

        // corners (flip both axes)
        if (padLeft > 0 && padTop > 0) {
            // A corner exists only where both adjacent bands exist. It takes the matching corner
            // block of the resized image, flipped on both axes.
            val srcTL = Rect(0, 0, padLeft, padTop)
            val dstTL = Rect(0, 0, padLeft, padTop)
            drawFlipped(srcTL, dstTL, true, true)
        }
        if (padRight > 0 && padTop > 0) {
            val srcTR = Rect(rw - padRight, 0, rw, padTop)
            val dstTR = Rect(padLeft + rw, 0, padLeft + rw + padRight, padTop)
            drawFlipped(srcTR, dstTR, true, true)
        }
        if (padLeft > 0 && padBottom > 0) {
            val srcBL = Rect(0, rh - padBottom, padLeft, rh)
            val dstBL = Rect(0, padTop + rh, padLeft, padTop + rh + padBottom)
            drawFlipped(srcBL, dstBL, true, true)
        }
        if (padRight > 0 && padBottom > 0) {
            val srcBR = Rect(rw - padRight, rh - padBottom, rw, rh)
            val dstBR = Rect(padLeft + rw, padTop + rh, padLeft + rw + padRight, padTop + rh + padBottom)
            drawFlipped(srcBR, dstBR, true, true)
        }

        return dst
    }

    /**
     * A new detector is created for each call, from the TensorFlow Lite library path and the model
     * path. Pixels stay locked only while the detector fills out (and out2 if given), and are
     * unlocked even if it throws.
     */
    fun runDetector(padded: Bitmap, modelPath: String, out: FloatArray, out2: FloatArray? = null) {
        val tfliteLib = ImageCodec.liteLibPath
        val detector = CUIRepairDetector(tfliteLib, modelPath, 3)
        val img = ImageBuffers.createBuffer(padded)
        try {
            detector.predict(img, out, out2)
        } finally {
            ImageBuffers.releaseBuffer(img)
        }
    }

    /**
     * The arguments are a list of [path type, path]. The result is null for bad arguments, an
     * unresolvable path, an undecodable image or any failure, so the caller gets a successful
     * reply carrying null.
     */
    fun predictMode(call: MethodCall): String? {
        var image: EffectImage? = null
        var padded: Bitmap? = null
        return try {
            val argList = call.arguments<List<*>>()
            if (argList == null || argList.size < 2) {
                Logger.warn("EnhanceServicePlugin", "Invalid args!")
                return null
            }

            val pathType = argList[0] as? String
            val sourcePath = argList[1] as? String
            if (pathType == null || sourcePath == null) {
                Logger.warn("EnhanceServicePlugin", "Invalid imagePath!")
                return null
            }

            // Here and on the next lines, an early return from inside try still runs the finally
            // block below, so any bitmaps already made are freed.
            val path = MiscUtilsPlugin.resolvePath(pathType, sourcePath) ?: return null
            val data = File(path).readBytes()
            image = ImageCodec.loadImageToLimit(data, 1024) ?: return null

            padded = padToSquare(image.bitmap, 1024)

            // Text detection
            val texModel = File(AppContextHolder.getContext().filesDir, "model/config_modelText_260122_1024_text_260121_ResizeLongSize1024_padSymmetric_iter_80000_float32.tflite")
            // copyModels copies both models, so a missing text model also refreshes the anime
            // model file.
            if (!texModel.exists()) {
                copyModels()
            }

            val textOut = FloatArray(1)
            runDetector(padded, texModel.absolutePath, textOut)
            val textScore = textOut[0]
            // Text is checked first and wins. A text score of 0.7 returns "text" without running
            // the anime model, while 0.3 moves on to the anime check.
            if (textScore > 0.5) {
                "text"
            } else {
                val animeModel = File(AppContextHolder.getContext().filesDir, "model/config_modelAnime_260512_1024_Anime_260512_SchedulerV2_augmentV2_iter_49000_float32.tflite")
                if (!animeModel.exists()) {
                    copyModels()
                }

                val animeOut = FloatArray(1)
                runDetector(padded, animeModel.absolutePath, animeOut)
                val animeScore = animeOut[0]
                // A score of exactly 0.5 does not count, so an anime score of 0.5 yields "photo".
                if (animeScore > 0.5) {
                    "anime"
                } else {
                    "photo"
                }
            }
        } catch (e: Throwable) {
            // Every failure, including model copy errors, is logged and turned into null, not an
            // Error status.
            Logger.error("EnhanceServicePlugin", "Unexpected failure in prediction()", e)
            null
        } finally {
            // Both the decoded and the padded bitmaps are recycled on every path, after the label
            // has been chosen.
            image?.bitmap?.let { BitmapRecycler.recycle(it) }
            padded?.let { BitmapRecycler.recycle(it) }
        }
    }

    /**
     * Each model is checked on its own, and either one missing triggers a full copy. Failures are
     * caught here, so "preloadModels" always replies with success, carrying true or false.
     */
    fun ensureModels(): Boolean {
        return try {
            val tex = File(AppContextHolder.getContext().filesDir, "model/config_modelText_260122_1024_text_260121_ResizeLongSize1024_padSymmetric_iter_80000_float32.tflite")
            if (!tex.exists()) {
                copyModels()
            }
            val anime = File(AppContextHolder.getContext().filesDir, "model/config_modelAnime_260512_1024_Anime_260512_SchedulerV2_augmentV2_iter_49000_float32.tflite")
            if (!anime.exists()) {
                copyModels()
            }
            true
        } catch (e: Throwable) {
            // Copying the models failed.
            false
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("EnhanceServicePlugin", "onAttachedToEngine")
        // The Dart side must open a channel with this exact name for calls to arrive here.
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/enhanceServicePlugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug("EnhanceServicePlugin", "onDetachedFromEngine")
        // Clearing the handler stops further calls from reaching this instance after it is
        // detached.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug("EnhanceServicePlugin", "[onMethodCall] ${call.method}")
        // The coroutine starts on the main thread, and the work is moved to the worker by
        // withContext. The reply is therefore sent back on the main thread.
        scope.launch {
            val (status, resultStringOrCode) = withContext(dispatcher) { dispatch(call) }
            when (status) {
                ResultStatus.Success -> result.success(resultStringOrCode)
                ResultStatus.NonImplement -> result.notImplemented()
                // The exception text is used as the error code, and no message or details are
                // sent.
                ResultStatus.Error -> result.error(resultStringOrCode.toString(), null, null)
            }
        }
    }
}
