/*
 * Connects a Flutter method channel to native image effects. It picks one of three restoration
 * styles for an image, caches a decoded source image with its face data, renders filters over
 * copies of that source, and exports a filtered full-size image to a file. Every call goes through
 * onMethodCall, which runs dispatchCall on a shared dispatcher inside a shared coroutine scope and
 * maps the returned status pair onto the Flutter result. setSourceImage must run before
 * applyEffectFilter, which otherwise succeeds with null, while clearSourceImage and detaching
 * release the cached bitmap, the face layers and the effect engine.
 */
package aicolor.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.plugin.MiscUtilsPlugin
import app.reshape.ApplyEffectHelper
import app.face.FaceData
import app.makeup.view.EffectEngine
import base.AppContextHolder
import com.renvivel.yce.effectservice.ImageBufferWrapper
import com.pf.common.utility.AssetStreams
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class AiColorServicePlugin: FlutterPlugin, MethodCallHandler {
  private var channel : MethodChannel? = null
  private var context : Context? = null
  private var assets: FlutterPlugin.FlutterAssets? = null
  private var sourceBitmap: Bitmap? = null
  /**
   * Face data computed from the current source by setSourceImage, passed to every
   * applyEffectFilter render and emptied by clearSource.
   */
  private var layers: ArrayList<FaceData> = ArrayList()

  companion object {
    // Companion members are shared by all plugin instances; the SupervisorJob keeps one failed
    // call from cancelling the scope for the calls that follow. Replies are sent on the main
    // thread.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // Both dispatched method calls and the detach cleanup run on this dispatcher rather than on
    // the caller's thread.
    private val dispatcher = AppDispatchers.dispatcher
    private val clioFx = EffectEngine.INSTANCE.engine

    // Copies the bundled detector model from the assets into the app's files directory
    fun downloadModel() {
      val dstFile = File(AppContextHolder.get().filesDir, "model/detector_180.tflite")
      // Creates the model directory first, since FileOutputStream cannot create missing parent
      // folders.
      File(dstFile.parent).mkdirs()
      val inputStream = AssetStreams.openAsset("assets://model/detector_180.tflite")
      val outputStream = FileOutputStream(dstFile)
      // A copy that fails midway is deleted, so the next detectStyle copies again.
      try {
        FileUtils.copyStream(inputStream, outputStream, true)
      } catch (e: Throwable) {
        dstFile.delete()
        throw e
      }
    }

    // Returns the label whose value is strictly highest among entries 0 to 2 of the array from
    // clioFx. Ties fall through to "deOldify": for example, 0.4, 0.4, 0.2 give "deOldify", because
    // neither of the first two beats both others.
    fun detectStyle(srcBmp: Bitmap): String {
      val dstFile = File(AppContextHolder.get().filesDir, "model/detector_180.tflite")
      // The model is copied on first use and reused by later calls.
      if (!dstFile.exists()) {
        downloadModel()
      }

      val scores = clioFx.detectColorization(dstFile.absolutePath, srcBmp)
      val colorize = scores[0]
      val restore = scores[1]
      val deOldify = scores[2]
      return if (colorize > restore && colorize > deOldify) {
        "colorize"
      } else if (restore > colorize && restore > deOldify) {
        "restore"
      } else {
        "deOldify"
      }
    }
  }

  /**
   * Maps each method name to its handler. Any throwable from a handler becomes an Error carrying
   * the exception message, and unknown names become NonImplement with no data.
   */
  private fun dispatchCall(call: MethodCall): Pair<ResultStatus, Any?> {
    return try {
      when (call.method) {
        "needColorize" -> {
          Pair(ResultStatus.Success, needColorize(call))
        }

        "setSourceImage" -> {
          Pair(ResultStatus.Success, setSourceImage(call))
        }

        "clearSourceImage" -> {
          Pair(ResultStatus.Success, clearSource())
        }

        "applyEffectFilter" -> {
          Pair(ResultStatus.Success, applyEffectFilter(call))
        }

        "exportFilterImageWithSource" -> {
          Pair(ResultStatus.Success, exportFilterImage(call))
        }

        else -> Pair(ResultStatus.NonImplement, null)
      }
    } catch (e: Throwable) {
      Pair(ResultStatus.Error, e.message)
    }
  }

  /**
   * Keeps the application context and Flutter assets for later path resolution and registers this
   * instance as the handler of the named channel.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Logger.debug("AIColorServicePlugin", "onAttachedToEngine")
    context = binding.applicationContext
    assets = binding.flutterAssets
    channel = MethodChannel(binding.binaryMessenger, "plugins.yce/aiColorService")
    channel!!.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Logger.debug("AIColorServicePlugin", "onDetachedFromEngine")
    context = null
    assets = null
    // Cleanup is posted to the same dispatcher used by method calls instead of running on the
    // detaching thread.
    scope.launch {
      withContext(dispatcher) {
        clearSource()
      }
    }
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    scope.launch {
      val (status, data) = withContext(dispatcher) {
        dispatchCall(call)
      }
      when (status) {
        ResultStatus.Success -> result.success(data)
        ResultStatus.NonImplement -> result.notImplemented()
        // The exception message, or the text "null" when there was none, is sent as the error
        // code.
        ResultStatus.Error -> result.error(data.toString(), null, null)
      }
    }
  }

  /**
   * Returns null for missing image bytes or any failure, logging instead of throwing, so Flutter
   * receives a null success rather than an error.
   */
  private fun needColorize(call: MethodCall): String? {
    try {
      val args = call.arguments<List<*>>()!!
      val imageData = args[0] as? ByteArray
      if (imageData == null) {
        Logger.warn("AIColorServicePlugin", "Invalid imageData!")
        return null
      }
      val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
      return detectStyle(bitmap!!)
    } catch (e: Throwable) {
      Logger.error("AIColorServicePlugin", "Exception in needColorize", e)
    }
    return null
  }

  private fun applyEffectFilter(call: MethodCall): ByteArray? {
    val args = call.arguments<List<*>>()!!
    val filterPath = args[0] as String
    val pathType = args[1] as String
    val intensity = args[2] as Double
    // Optional fourth argument; without it the rendered image is only returned as bytes.
    val textureId = args.getOrNull(3) as? Int

    // Without a cached source from setSourceImage, the call succeeds with null.
    val srcImage = sourceBitmap ?: return null
    // Render into a copy so the cached source stays intact for later renders
    var tempBitmap = srcImage.copy(Bitmap.Config.ARGB_8888, false)
    val imageBufferWrapper = ImageBufferWrapper(tempBitmap)
    val path = this.resolvePath(filterPath, pathType)
    return try {
      // Intensity is multiplied by 100 before rendering, so 0.75 is passed as 75.
      ApplyEffectHelper.renderWithName(imageBufferWrapper, path, intensity.toFloat() * 100, layers, null)
      imageBufferWrapper.copyToBitmap(tempBitmap)

      // Push the rendered bitmap to the texture, if one was given
      textureId?.let {
        TexturePlugin.getInstance()?.updateTexture(tempBitmap, it.toLong())
      }

      // Compress to JPEG bytes
      val outputStream = ByteArrayOutputStream()
      tempBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
      outputStream.toByteArray()
    } catch (e: Throwable) {
      Logger.error("AIColorServicePlugin", "applyEffectFilter failed", e)
      null
    }
  }

  private fun resolvePath(filterPath: String, pathType: String): String? {
    if (filterPath.isEmpty())
      return null

    var realPath = filterPath;
    if (pathType == "asset") {
      val flutterAssets = assets ?: return null
      realPath = "asset://" + flutterAssets.getAssetFilePathByName(filterPath)
    } else if (pathType != "path") {
      realPath = MiscUtilsPlugin.resolvePath(pathType, filterPath) ?: realPath
    }
    return realPath
  }

  private fun setSourceImage(
    call: MethodCall,
  ): Boolean {
    val args = call.arguments<List<*>>()!!
    val filePath = (args[0] as String)
    val pathType = (args[1] as String)
    // The limit on the decoded edge length defaults to 1600 when the third argument is missing or
    // not an Int.
    val maxSide = args.getOrNull(2) as? Int
    val effectImage = loadSourceImage(
      "[AIColorServicePlugin] setSourceImage()",
      filePath,
      pathType,
      maxSide ?: 1600
    )
    // The old bitmap is recycled only after loading succeeds; a throw from loadSourceImage leaves
    // the previous source and layers in place.
    sourceBitmap?.let { if (!it.isRecycled()) it.recycle() }
    sourceBitmap = effectImage.bitmap
    layers = ApplyEffectHelper.getFaceDataList(effectImage.bitmap)
    return true
  }

  /**
   * Clears both the cache and the effect engine, so the next render needs setSourceImage again.
   */
  private fun clearSource(): Boolean {
    sourceBitmap?.let { if (!it.isRecycled()) it.recycle() }
    sourceBitmap = null
    layers.clear()
    ApplyEffectHelper.releaseEngine()
    return true
  }

  private fun loadSourceImage(
    logPrefix: String,
    path: String,
    pathType: String,
    maxEdgeLength: Int
  ): EffectImage {
    // An unresolved path type throws VenusException with INVALID_PARAM, and undecodable content
    // throws INVALID_IMAGE_CONTENT; dispatchCall turns either into an Error result.
    val filePath = MiscUtilsPlugin.resolvePath(pathType, path)
    if (filePath == null) {
      throw VenusException(
        ErrorCode.INVALID_PARAM, "$logPrefix Not supported pathType: $path"
      )
    }
    val imageBytes = File(filePath).readBytes()
    val effectImage = MiscUtils.loadImageToLimit(imageBytes, maxEdgeLength)
      ?: throw VenusException(
        ErrorCode.INVALID_IMAGE_CONTENT,
        "$logPrefix Invalid image content, path: $filePath"
      )
    return effectImage
  }

  /**
   * Renders directly on a freshly decoded full-size bitmap with its own face data, independent of
   * the cached source. Returns false if the source path is unresolved, the file will not decode or
   * rendering throws; otherwise it returns the result of saving at quality 95.
   */
  private fun exportFilterImage(
    call: MethodCall
  ): Boolean {
    val args = call.arguments<List<*>>()!!
    val filePath = (args[0] as String)
    val pathType = (args[1] as String)
    val filterPath = (args[2] as String)
    val filterPathType = (args[3] as String)
    val intensity = (args[4] as Double)
    val savePath = args[5] as String

    val srcPath = MiscUtilsPlugin.resolvePath(pathType, filePath)
    if (srcPath == null) {
      return false
    }
    val srcFile = File(srcPath)
    val bitmap = BitmapFactory.decodeFile(srcFile.absolutePath) ?: return false
    val faceDataList = ApplyEffectHelper.getFaceDataList(bitmap)
    val path = this.resolvePath(filterPath, filterPathType)
    try {
      val imageBufferWrapper = ImageBufferWrapper(bitmap)
      ApplyEffectHelper.renderWithName(imageBufferWrapper, path, intensity.toFloat() * 100, faceDataList, null)
      imageBufferWrapper.copyToBitmap(bitmap)
    } catch (e: Throwable) {
      Logger.error("AIColorServicePlugin", "exportFilterImageWithSource failed", e)
      return false
    }
    return MiscUtils.saveBitmap(bitmap, savePath, 95)
  }

}
