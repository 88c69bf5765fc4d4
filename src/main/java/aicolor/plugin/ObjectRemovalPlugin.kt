/*
 * Exposes mask utilities and an object-removal job to Dart over a method channel. onMethodCall
 * sends each method name to a handler, which reads its inputs as positional list arguments,
 * decodes the image bytes and processes them in native image buffers or a pixel loop. Each handler
 * replies with encoded bytes, a ratio or null. Bad input gets success(null) rather than an error.
 * The shared cancelled flag links cancel to applyObjectRemoval: cancel sets it, the removal job
 * checks it between stages, and every reply path of the job clears it.
 */
package aicolor.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.NonNull
import app.makeup.view.EffectEngine
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.Bitmaps
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import base.AppContextHolder
import imaging.PixelFormat
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ObjectRemovalPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine and cleared on detach; every later use goes through ?. so progress
     * messages sent after detach are dropped.
     */
    private var channel: MethodChannel? = null
    private var context: Context? = null
    /**
     * Only cancel sets this to true; applyObjectRemoval clears it when it starts and again on
     * every way it replies. Volatile, as the removal job reads it on a background thread.
     */
    @Volatile
    private var cancelled: Boolean = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onAttachedToEngine")
        context = binding.applicationContext
        // Dart code must open a channel with exactly this name for its calls to reach
        // onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/objectRemovalService").apply {
            setMethodCallHandler(this@ObjectRemovalPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onDetachedFromEngine")
        context = null
        // The handler is unregistered before the reference is dropped, so no further calls are
        // routed to this instance.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.debug(TAG, "[onMethodCall] ${call.method}")
        // Unknown names get notImplemented, so the Dart call fails instead of waiting for a reply
        // that never comes.
        when (call.method) {
            "applyObjectRemoval" -> applyObjectRemoval(call, result)
            "getVisibleMask" -> getVisibleMask(call, result)
            "getMaskRatio" -> getMaskRatio(call, result)
            "convertServerSodJpgToPng" -> convertServerSodJpgToPng(call, result)
            "getBWMask" -> getBWMask(call, result)
            "getGrayscaleAlphaMask" -> getGrayscaleAlphaMask(call, result)
            "cancel" -> cancel(result)
            else -> result.notImplemented()
        }
    }

    /**
     * This only raises the flag and answers at once; a running removal job notices it at its next
     * checkpoint.
     */
    private fun cancel(@NonNull result: MethodChannel.Result) {
        cancelled = true
        result.success(null)
    }

    private fun convertServerSodJpgToPng(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        // Of the three mask helpers, only this one encodes PNG; the other two use getMask's JPEG
        // default.
        getMask(call, result, Bitmap.CompressFormat.PNG) { it.convertAlphaMask(128f, false, false, true) }
    }

    private fun getBWMask(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        getMask(call, result, Bitmap.CompressFormat.JPEG) { it.convertAlphaMask(1.0f, false, false, false) }
    }

    private fun getGrayscaleAlphaMask(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        getMask(call, result, Bitmap.CompressFormat.JPEG) { it.setPixelFormat(PixelFormat.Format8bppGray) }
    }

    /**
     * The argument list holds the encoded image at index 0. The image is decoded and wrapped,
     * updateImageBufferFun changes the native buffer in place, and the buffer is then copied into
     * a new ARGB_8888 bitmap and encoded. A missing or non-byte-array first argument replies null.
     */
    private fun getMask(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result, compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, updateImageBufferFun: (CImageBuffer) -> Unit) {
        val args = call.arguments as List<*>
        val imageData = args[0] as? ByteArray
        if (imageData == null) {
            Logger.error(TAG, "[getMask] Invalid image data!")
            result.success(null)
            return
        }

        val mask = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

        val imageBuffer = ImageBufferWrapper(mask)
        updateImageBufferFun(imageBuffer.imageBuffer)
        // The size is read from the buffer after updateImageBufferFun has run, so the destination
        // bitmap matches whatever that step left.
        val dstMask = Bitmaps.createValidBitmap(imageBuffer.width.toInt(), imageBuffer.height.toInt(), Bitmap.Config.ARGB_8888)
        imageBuffer.copyToBitmap(dstMask)

        val os = ByteArrayOutputStream()
        // JPEG is written at quality 90 and PNG at 100. Any other format replies null.
        when (compressFormat) {
            Bitmap.CompressFormat.JPEG -> dstMask.compress(Bitmap.CompressFormat.JPEG, 90, os)
            Bitmap.CompressFormat.PNG -> dstMask.compress(Bitmap.CompressFormat.PNG, 100, os)
            else -> {
                Logger.warn(TAG, "Unsupported output format $compressFormat!")
                result.success(null)
                return
            }
        }

        // The bitmaps and the native buffer are freed only after encoding, because os already
        // holds the finished bytes.
        mask.recycle()
        dstMask.recycle()
        imageBuffer.release()

        result.success(os.toByteArray())
    }

    private fun getMaskRatio(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        val args = call.arguments as List<*>
        val imageData = args[0] as? ByteArray
        if (imageData == null) {
            Logger.error(TAG, "[getMaskRatio] Invalid image data!")
            result.success(null)
            return
        }

        val mask = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        val imageBuffer = ImageBufferWrapper(mask)
        // The ratio is computed on the native buffer and returned as is; the buffer is released
        // before the bitmap it wraps is recycled.
        val ratio = imageBuffer.imageBuffer.getMaskRatio()

        imageBuffer.release()
        mask.recycle()

        result.success(ratio)
    }

    private fun getVisibleMask(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        val args = call.arguments as List<*>
        val imageData = args[0] as? ByteArray
        if (imageData == null) {
            result.success(null)
            return
        }

        val origImg = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // The copy in ARGB_8888 gives getPixels a fixed 32-bit ARGB layout, whatever config the
        // decoder picked.
        val src = origImg.copy(Bitmap.Config.ARGB_8888, true)
        val mask = createVisibleMask(src)

        val byteArrayOutputStream = ByteArrayOutputStream()
        mask.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

        origImg.recycle()
        mask.recycle()

        result.success(byteArrayOutputStream.toByteArray())
    }

    /**
     * Worked cases: 0x80000001 has a=128 and b=1, so it becomes -1 (0xFFFFFFFF). 0xFF000000 is
     * opaque but black, so it becomes 0. 0x4DFFFFFF has a=77, which is not above the threshold, so
     * it becomes 0.
     */
    private fun createVisibleMask(src: Bitmap): Bitmap {
        val width = src.width
        val height = src.height
        val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // The whole image is read into one array with a stride equal to width, so index i is row i
        // / width and column i % width.
        val pixels = IntArray(width * height)
        src.getPixels(pixels, 0, width, 0, 0, width, height)

        val alphaThreshold = 77

        for (i in pixels.indices) {
            val argb = pixels[i]
            // The 0xff mask removes the sign bits that shr copies in from negative ARGB ints.
            val a = argb shr 24 and 0xff
            val r = argb shr 16 and 0xff
            val g = argb shr 8 and 0xff
            val b = argb and 0xff

            val alpha = if (a > alphaThreshold) 255 else 0
            val color = if (r > 0 || g > 0 || b > 0) 255 else 0

            // Opaque white where the pixel is visible and not black, fully transparent elsewhere
            pixels[i] = if (alpha > 0 && color > 0) -1 else 0
        }

        mask.setPixels(pixels, 0, width, 0, 0, width, height)

        return mask
    }

    /**
     * Expects the list [image bytes, mask bytes, model path]. It resets cancelled and sends
     * progress 10, then validates. A missing image or mask, or a model file that does not exist,
     * replies null and sends progress 100. The real work is built inside Single.fromCallable. Its
     * result reaches the first callback given to subscribe, which replies with the JPEG bytes; the
     * second callback replies null.
     */
    private fun applyObjectRemoval(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        cancelled = false
        val imageData: ByteArray?
        val maskData: ByteArray?
        val modelPath: String?
        try {
            channel?.invokeMethod("progress", 10)
            val args = call.arguments as List<*>
            imageData = args[0] as? ByteArray
            maskData = args[1] as? ByteArray
            modelPath = args[2] as? String
        } catch (e: Throwable) {
            cancelled = false
            result.error("error", e.message, e)
            return
        }

        try {
            if (null == imageData || null == maskData) {
                Logger.error(TAG, "[applyObjectRemoval] Invalid image data!")
                result.success(null)
                channel?.invokeMethod("progress", 100)
                return
            }

            // The !! throws when the third argument is absent or not a String; the outer catch
            // turns that into an error reply.
            val modelFile = File(modelPath!!)
            if (!modelFile.exists()) {
                Logger.warn(TAG, "Invalid model file path: $modelPath")
                result.success(null)
                channel?.invokeMethod("progress", 100)
                return
            }

            // Each stage checks cancelled and returns null to stop early, so no later progress
            // steps are sent. Progress is posted through AppContextHolder.runOnMainThread rather
            // than by calling the channel directly.
            Single.fromCallable<ByteArray> {
                fun onProgress20() {
                    AppContextHolder.runOnMainThread { channel?.invokeMethod("progress", 20) }
                }

                fun onProgress30() {
                    AppContextHolder.runOnMainThread { channel?.invokeMethod("progress", 30) }
                }

                fun onProgress40() {
                    AppContextHolder.runOnMainThread { channel?.invokeMethod("progress", 40) }
                }

                fun onProgress90() {
                    AppContextHolder.runOnMainThread { channel?.invokeMethod("progress", 90) }
                }

                val origImg = ImageCodec.loadImage(imageData, BitmapFactory.Options())!!
                var mask = BitmapFactory.decodeByteArray(maskData, 0, maskData.size)
                // The mask is scaled with filtering to exactly the image size, so mask and image
                // line up pixel for pixel for the remover.
                mask = Bitmap.createScaledBitmap(mask, origImg.width, origImg.height, true)

                // The buffer and the bitmaps are freed in the finally block, so also when a stage
                // stops for a cancel or the remover throws.
                var imageBuffer: ImageBufferWrapper? = null
                var dstMask: Bitmap? = null
                var dst: Bitmap? = null
                try {
                    if (cancelled) return@fromCallable null
                    onProgress20()

                    imageBuffer = ImageBufferWrapper(mask)
                    imageBuffer.imageBuffer.convertAlphaMask(1.0f, false, false, false)

                    if (cancelled) return@fromCallable null
                    onProgress30()

                    // The binarized mask goes into an ARGB_4444 bitmap here, not the ARGB_8888 that
                    // getMask uses.
                    dstMask = Bitmaps.createValidBitmap(imageBuffer.width.toInt(), imageBuffer.height.toInt(), Bitmap.Config.ARGB_4444)
                    imageBuffer.copyToBitmap(dstMask)

                    if (cancelled) return@fromCallable null
                    onProgress40()

                    dst = EffectEngine.INSTANCE.engine.removeObject(modelPath, origImg, dstMask)

                    if (cancelled) return@fromCallable null
                    onProgress90()

                    val os = ByteArrayOutputStream()
                    dst.compress(Bitmap.CompressFormat.JPEG, 90, os)
                    os.toByteArray()
                } finally {
                    imageBuffer?.release()

                    origImg.recycle()
                    mask.recycle()
                    dstMask?.recycle()
                    dst?.recycle()
                }
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { byteArray ->
                                if (!cancelled) channel?.invokeMethod("progress", 100)
                                // cancelled is cleared whichever way the job ends, so the next
                                // call starts fresh; progress 100 is skipped only when the run was
                                // cancelled.
                                cancelled = false
                                result.success(byteArray)
                            },
                            { throwable ->
                                cancelled = false
                                // Failures inside the job reply null, unlike failures while
                                // setting it up, which reply with an error.
                                result.success(null)
                            }
                    )
        } catch (e: Throwable) {
            cancelled = false
            result.error("error", e.message, e)
        }
    }

    companion object {
        private const val TAG = "ObjectRemovalServicePlugin"
    }
}
