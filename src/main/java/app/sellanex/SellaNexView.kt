/*
 * Shows an editable mask as a Flutter platform view that is driven over a per-view method channel.
 * init decodes a source image, creates a transparent mask bitmap and paints the image into it in
 * green. paintPoint adds stroke segments on top, while reset and paintSteps rebuild from the
 * source first. getMaskFromPlatformView returns the mask as PNG bytes. Bitmap, canvas and paint
 * edits run in order on one worker thread, and init must come first, since until then the mask
 * canvas is null and drawing does nothing.
 */
package app.sellanex

import app.concurrent.ThreadFactories
import com.pf.common.utility.Logger
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import android.widget.ImageView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.min

class SellaNexView internal constructor(
    context: Context, messenger: BinaryMessenger, id: Int
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * One worker thread with an unbounded queue, so mask edits are applied one at a time in the
     * order they are submitted; DiscardPolicy silently drops tasks rejected after shutdown.
     */
    private val executor: ThreadPoolExecutor
    private var maskWidth = 0
    private var maskHeight = 0
    /**
     * Stroke paint shared by every drawStrokes call; xfermode, width and blur are reset per
     * segment, while colour, style and cap are set once in init.
     */
    private val paint: Paint
    private val imageView: ImageView
    private var maskBitmap = WeakReference<Bitmap?>(null)
    /**
     * Decoded source image, kept so reset and paintSteps can rebuild the mask from scratch.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Draws into the mask bitmap; it stays null until init gets a positive size and is cleared on
     * dispose, which makes applyMask and drawStrokes do nothing.
     */
    private var maskCanvas: Canvas? = null
    private var channel: MethodChannel? = null

    init {
        executor = ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(),
            ThreadFactories.create("SellaNexViewExecutor#$id"),
            ThreadPoolExecutor.DiscardPolicy()
        )
        // Lets the lone thread end after 30 seconds idle; the next task starts a new one.
        executor.allowCoreThreadTimeOut(true)

        paint = Paint()
        Logger.debug(TAG, "init")
        imageView = ImageView(context)
        // The view id in the channel name keeps each view's calls on its own channel.
        channel =
            MethodChannel(messenger, "plugins.yce/sellaNexUtils_$id")
        channel!!.setMethodCallHandler(this)
    }

    override fun getView(): View {
        return imageView
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                Logger.debug(TAG, "init start")
                imageView.draw(Canvas())
                executor.execute {
                    // Arguments are a list of image bytes, mask width and mask height; a width or
                    // height that is missing, not an Int or not positive skips all setup.
                    val arguments = call.arguments<List<*>>()
                    val backImageByte = arguments!![0] as? ByteArray
                    maskWidth = arguments[1] as? Int ?: 0
                    maskHeight = arguments[2] as? Int ?: 0
                    if (maskWidth > 0 && maskHeight > 0) {
                        paint.color = Color.GREEN
                        paint.style = Paint.Style.STROKE
                        paint.strokeCap = Paint.Cap.ROUND
                        paint.isAntiAlias = true
                        maskBitmap = WeakReference<Bitmap?>(
                            Bitmap.createBitmap(
                                maskWidth, maskHeight, Bitmap.Config.ARGB_8888
                            )
                        )
                        maskBitmap.get()?.apply {
                            // The mask starts fully transparent before any image is painted into
                            // it.
                            eraseColor(Color.TRANSPARENT)
                            Canvas(this).also { maskCanvas = it }
                        }

                        if (backImageByte != null) {
                            // Decoded as mutable; BitmapFactory gives null for undecodable bytes,
                            // which leaves sourceBitmap null and the mask transparent.
                            BitmapFactory.decodeByteArray(backImageByte, 0, backImageByte.size,
                                BitmapFactory.Options().apply { inMutable = true })
                                .let { bitmap ->
                                    sourceBitmap = bitmap
                                    applyMask(bitmap)
                                    maskBitmap.get()?.also { maskBmp ->
                                        Completable.fromAction {
                                            imageView.setImageBitmap(maskBmp)
                                        }
                                            .subscribeOn(AndroidSchedulers.mainThread())
                                            .subscribe()
                                    }
                                }
                        } else {
                            // With no image bytes the view shows a fresh 1x1 bitmap while the mask
                            // stays transparent.
                            Completable.fromAction {
                                imageView.setImageBitmap(
                                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                                )
                            }
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .subscribe()
                        }
                    }
                    Logger.debug(TAG, "init end")
                    // Answered on the main thread, after any bitmap posted above is shown.
                    Completable.fromAction { result.success(null) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe()
                }
            }

            "reset" -> {
                Logger.debug(TAG, "reset start")
                imageView.draw(Canvas())
                executor.execute {
                    // Rebuilds the mask from the source alone, discarding every stroke drawn
                    // since.
                    applyMask(sourceBitmap)
                    maskBitmap.get()?.let { bitmap ->
                        Completable.fromAction { imageView.setImageBitmap(bitmap) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe({ result.success(true) }, { error ->
                                Logger.error(TAG, "error message $error")
                                result.success(false)
                            })
                    }
                    Logger.debug(TAG, "reset end")
                }
            }

            "paintPoint" -> {
                imageView.draw(Canvas())
                executor.execute {
                    // Arguments are a list of segment maps, drawn on top of whatever the mask
                    // already holds.
                    drawStrokes(call.arguments()!!)
                    maskBitmap.get()?.let { bitmap ->
                        Completable.fromAction { imageView.setImageBitmap(bitmap) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe({ result.success(true) }, { error ->
                                Logger.error(TAG, "error message $error")
                                result.success(false)
                            })
                    }
                }
            }

            "paintSteps" -> {
                imageView.draw(Canvas())
                executor.execute {
                    // Rebuilding first means the result depends only on the given stroke list, not
                    // on earlier paintPoint or paintSteps calls.
                    applyMask(sourceBitmap)
                    drawStrokes(call.arguments()!!)
                    maskBitmap.get()?.let { bitmap ->
                        Completable.fromAction { imageView.setImageBitmap(bitmap) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe({ result.success(true) }, { error ->
                                Logger.error(TAG, "error message $error")
                                result.success(false)
                            })
                    }
                }
            }

            "getMaskFromPlatformView" -> {
                handleGetMask(call, result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun dispose() {
        Logger.debug(TAG, "dispose")
        channel?.setMethodCallHandler(null)
        channel = null
        imageView.setImageBitmap(null)
        // Queued before shutdown, so this cleanup still runs after any edits already waiting;
        // shutdown lets queued tasks finish but rejects new ones.
        executor.execute {
            sourceBitmap?.recycle()
            maskBitmap.get()?.recycle()
            maskBitmap.clear()
            maskCanvas?.setBitmap(null)
            maskCanvas = null
        }
        executor.shutdown()
    }

    /**
     * Clears the mask and redraws the source scaled to maskWidth by maskHeight, with a green
     * SRC_IN colour filter so each pixel becomes green at the source pixel's alpha. For example, a
     * 200x100 source in a 400x200 mask is doubled on each axis, and fully transparent source
     * pixels stay clear.
     */
    private fun applyMask(sourceBitmap: Bitmap?) {
        maskCanvas?.let { canvas ->
            maskBitmap.get()?.eraseColor(Color.TRANSPARENT)
            sourceBitmap?.let { source ->
                val maskPaint = Paint().apply {
                    colorFilter = PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN)
                }
                canvas.drawBitmap(
                    source,
                    Rect(0, 0, this.sourceBitmap!!.width, this.sourceBitmap!!.height),
                    Rect(0, 0, maskWidth, maskHeight),
                    maskPaint
                )
            }
        }
    }


    /**
     * Expects a list of target width and height and reads the current mask directly on the calling
     * thread. It scales the mask to that size without filtering and answers with its PNG bytes, or
     * with null when the mask is gone or either size is not an Int.
     */
    private fun handleGetMask(call: MethodCall, result: MethodChannel.Result) {
        val data = call.arguments<List<Any?>>()
        val width = data!![0] as? Int
        val height = data[1] as? Int
        val mask = maskBitmap.get()
        if (mask != null && width != null && height != null) {
            Bitmap.createScaledBitmap(mask, width, height, false).apply {
                // PNG is lossless, so the quality value 100 does not change the output.
                ByteArrayOutputStream().let { stream ->
                    compress(Bitmap.CompressFormat.PNG, 100, stream)
                    // an unchanged size returns the mask itself, which must stay usable
                    if (this !== mask) this.recycle()
                    result.success(stream.toByteArray())
                }
            }
        } else {
            Logger.warn("ObjectRemovalServicePlugin", "Invalid data!")
            result.success(null)
        }
    }

    /**
     * Each map is one line segment from (sx, sy) to (ex, ey) on the mask canvas; a segment missing
     * any coordinate or strokeWidth is skipped, and eraser defaults to false.
     */
    private fun drawStrokes(points: List<Map<String?, Any?>>) {
        points.forEach { point ->
            val eraser = point["eraser"] as Boolean? ?: false
            val sx = point["sx"] as Double?
            val sy = point["sy"] as Double?
            val ex = point["ex"] as Double?
            val ey = point["ey"] as Double?
            val strokeWidth = point["strokeWidth"] as Double?
            val blur = point["blur"] as Double?

            if (sx != null && sy != null && ex != null && ey != null && strokeWidth != null
            ) {
                // CLEAR wipes the pixels under the stroke to transparent, so eraser segments cut
                // holes in the mask; null restores normal green drawing.
                paint.xfermode =
                    if (eraser) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
                paint.strokeWidth = strokeWidth.toFloat()

                if (blur != null && blur > 0) {
                    // The blur radius is capped at the stroke width: strokeWidth 10 with blur 25
                    // gives radius 10, while blur 4 stays 4.
                    paint.maskFilter = BlurMaskFilter(
                        min(strokeWidth.toFloat(), blur.toFloat()), BlurMaskFilter.Blur.NORMAL
                    )
                } else {
                    paint.maskFilter = null
                }
                maskCanvas?.drawLine(sx.toFloat(), sy.toFloat(), ex.toFloat(), ey.toFloat(), paint)
            }
        }
    }

    companion object {
        private const val TAG = "SellaNexView"
    }
}
