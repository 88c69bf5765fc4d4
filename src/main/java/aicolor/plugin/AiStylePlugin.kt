/*
 * Runs a style-transfer model on an image file for Flutter and writes the result as a JPEG,
 * replying over the method channel named in the companion object. A call to "apply" reads three
 * paths, then a coroutine fetches the TensorFlow Lite library path and moves to a single-thread
 * dispatcher. On that thread it decodes the input, stretches it to the model size, runs AiStyleApi
 * into a direct buffer and copies that buffer back into the bitmap. It then stretches the bitmap
 * back to the input's size and saves it. Every intermediate bitmap and the swapped buffer is
 * released in a finally block.
 */
package aicolor.plugin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Rect
import app.flutter.getArgument
import app.venus.ImageBuffers
import com.torletro.youcammakeup.jniproxy.AiStyleApi
import com.pf.common.utility.Bitmaps as BitmapSupport
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.concurrent.ThreadFactories

class AiStylePlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    companion object {
        private const val TAG = "AiStyleServicePlugin"
        private const val PLUGINS_AI_STYLE_SERVICE_UTILS =
            "plugins.yce/ai_style_service_utils"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onAttachedToEngine")
        channel =
            MethodChannel(binding.binaryMessenger, PLUGINS_AI_STYLE_SERVICE_UTILS)
                .also { it.setMethodCallHandler(AiStyleCallHandler()) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(TAG, "onDetachedFromEngine")
        channel?.setMethodCallHandler(null)
        channel = null
    }

    class AiStyleCallHandler : MethodChannel.MethodCallHandler {
        /**
         * Each "apply" call is launched in this scope, on the main thread, where it replies, so
         * several calls can be in flight, but their model work waits its turn on the dispatcher
         * below.
         */
        private val scope = CoroutineScope(Dispatchers.Main + Job())
        /**
         * One thread at most, so only one model run happens at a time. Core-thread timeout with a
         * 30-second keep-alive lets the thread end after 30 idle seconds and be recreated on the
         * next call.
         */
        private val dispatcher =
            ScheduledThreadPoolExecutor(1, ThreadFactories.named("${TAG}_Executor")).apply {
                setKeepAliveTime(30L, TimeUnit.SECONDS)
                maximumPoolSize = 1
                allowCoreThreadTimeOut(true)
            }.asCoroutineDispatcher()

        /**
         * Any method other than "apply" is answered with notImplemented.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Unit =
            when (call.method) {
                "apply" -> runApply(call, result)
                else -> result.notImplemented()
            }

        private fun runApply(
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // Arguments are read on the calling thread, before the coroutine starts.
            val modelPath = call.getArgument<String>("modelPath")
            val inputImagePath = call.getArgument<String>("inputImagePath")
            val outputImagePath = call.getArgument<String>("outputImagePath")
            scope.launch {
                try {
                    val libPath = ImageCodec.liteLibPath
                    withContext(dispatcher) {
                        val inputBitmap = decodeBitmap(inputImagePath)
                        // The model's input size is encoded in its file name.
                        val (modelWidth, modelHeight) = if (modelPath.contains("800_608")) {
                            800 to 608
                        } else {
                            608 to 800
                        }
                        val originalW = inputBitmap.width
                        val originalH = inputBitmap.height
                        // The decoded input is recycled as soon as the resize finishes or fails,
                        // and only the model-size copy is kept.
                        val modelSizeBitmap =
                            try {
                                drawResized(inputBitmap, modelWidth, modelHeight)
                            } finally {
                                BitmapSupport.recycle(inputBitmap)
                            }
                        try {
                            // Four bytes per pixel to match ARGB_8888. For example, 800 * 608 * 4
                            // = 1,945,600 bytes, which is exactly what copyPixelsFromBuffer below
                            // reads into the model-size bitmap.
                            val outputByteBuffer =
                                ByteBuffer.allocateDirect(modelWidth * modelHeight * 4)
                            val swappedBuffer = ImageBuffers.createSwappedBuffer(modelSizeBitmap)
                            try {
                                val nThreads =
                                    Runtime.getRuntime().availableProcessors() - 1
                                val aiStyleApi =
                                    AiStyleApi(libPath, modelPath, nThreads)
                                aiStyleApi.process(swappedBuffer, outputByteBuffer)
                            } finally {
                                // Released even if process throws, so a failed run does not keep
                                // the locked buffer.
                                ImageBuffers.releaseBuffer(swappedBuffer)
                            }

                            // Overwrites the model-size bitmap with the model output. It is then
                            // stretched back to the saved original size, for example 800x608 back
                            // to 4000x3000.
                            modelSizeBitmap.copyPixelsFromBuffer(outputByteBuffer)
                            val originalSizeBitmap =
                                try {
                                    drawResized(modelSizeBitmap, originalW, originalH)
                                } finally {
                                    BitmapSupport.recycle(modelSizeBitmap)
                                }
                            try {
                                writeJpeg(originalSizeBitmap, outputImagePath)
                            } finally {
                                BitmapSupport.recycle(originalSizeBitmap)
                            }
                        } finally {
                            BitmapSupport.recycle(modelSizeBitmap)
                        }
                    }
                    // A null reply means success.
                    result.success(null)
                } catch (t: Throwable) {
                    // Failures are still sent through success, carrying the throwable's text, so
                    // the Dart side tells them apart from success by getting a non-null string.
                    result.success(t.toString())
                }
            }
        }

        companion object {
            private fun decodeBitmap(path: String): Bitmap {
                val options = BitmapFactory.Options()
                // Asks for sRGB so the pixels given to the model are in a known color space
                // whatever the file's own profile is.
                options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                return BitmapFactory.decodeFile(path, options)
            }

            private fun drawResized(source: Bitmap, width: Int, height: Int): Bitmap {
                // Draws the whole source into the whole target rectangle, so the aspect ratio is
                // not kept. Detaching the canvas afterwards leaves the returned bitmap with no
                // canvas bound to it.
                val resized: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val rect = Rect(0, 0, width, height)
                val canvas = Canvas(resized)
                canvas.drawBitmap(source, null, rect, ImageCodec.newPaint())
                canvas.setBitmap(null)
                return resized
            }

            private fun writeJpeg(bitmap: Bitmap, path: String) {
                // Quality 90. The use block closes the stream even when compress throws.
                FileOutputStream(File(path)).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
            }
        }
    }
}
