/*
 * Connects Flutter to a native image view that shows makeup effects applied to detected faces. The
 * plugin registers a "venus_view" platform view factory, and each view it creates listens on its
 * own method channel named after its view id. Each call runs its handler on the IO dispatcher and
 * replies on the main scope, while changes to the view and to the stored bitmaps are posted back
 * to the main scope. Three bitmap slots form shared state: source (effect input), result (shown
 * output) and original (for before/after comparison). A slot can hold the same object as another,
 * so the setters recycle a replaced bitmap only when no other slot still refers to it. A source
 * image must be set and detectFaceRect called before any per-face call, or checkFaceIndex throws.
 */
package aicolor.plugin

import aicolor.plugin.ErrorCode.INVALID_FACE_INDEX
import aicolor.plugin.ErrorCode.INVALID_IMAGE_CONTENT
import aicolor.plugin.ErrorCode.INVALID_PARAM
import aicolor.plugin.ErrorCode.INVALID_RESOURCE
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import base.AppContextHolder
import engine.EffectEngineInit
import app.face.FaceData
import app.plugin.MiscUtilsPlugin
import app.reshape.ApplyEffectHelper
import app.reshape.ProfileFactory
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.pf.common.utility.Bitmaps as BitmapRecycler
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** VenusViewPlugin */
class VenusViewPlugin : FlutterPlugin, MethodCallHandler {

  companion object {
    private const val TAG = "VenusViewPlugin"
  }

  /**
   * Set on attach and cleared on detach; this shared channel rejects every call, and the real
   * methods are served on the per-view channels.
   */
  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Logger.debug(TAG, "onAttachedToEngine")
    // The channel name and the "venus_view" view type are the keys the Dart side uses to reach
    // this plugin.
    channel = MethodChannel(binding.binaryMessenger, "plugins.yce/venusView")
    channel!!.setMethodCallHandler(this)
    // The factory keeps the messenger so that each view it creates can open its own channel.
    binding.platformViewRegistry.registerViewFactory("venus_view", VenusViewFactory(binding.binaryMessenger))
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Logger.debug(TAG, "onDetachedFromEngine")
    // The handler is cleared before the reference is dropped, so no call reaches this instance
    // after detach.
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Logger.debug(TAG, "onMethodCall ${call.method} ${call.arguments}")
    result.notImplemented()
  }

  class VenusViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Creation arguments are ignored; viewId alone ties the view to its channel, so view 3 listens
     * on "plugins.yce/venus_view_3".
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
      return VenusNativeView(context, messenger, viewId)
    }
  }

  class VenusNativeView(
    private val context: Context,
    messenger: BinaryMessenger,
    private val viewId: Int
  ): PlatformView, MethodCallHandler {

    companion object {
      private const val TAG = "VenusNativeView"
    }

    private var methodChannel: MethodChannel? = MethodChannel(messenger, "plugins.yce/venus_view_$viewId")
    private var imageView: ImageView? = ImageView(context)
    /**
     * Holds [width, height] from the last setSourceImage load; it stays empty until then, and
     * detectFaceRect rejects it while empty.
     */
    private var originalSize = emptyList<Int>()
    /**
     * Replaced as a whole by detectFaceRect; the face indexes sent from Dart refer to this order.
     */
    private var faceList: ArrayList<FaceData> = arrayListOf()
    private var sourceImage: Bitmap? = null
    private var resultImage: Bitmap? = null
    private var originalImage: Bitmap? = null

    init {
      methodChannel?.setMethodCallHandler(this)
      Logger.debug(TAG, "init $viewId")
    }

    override fun getView(): View? {
      return imageView
    }

    /**
     * Runs on the IO dispatcher and wraps each handler's return value in a status pair, so an
     * exception becomes an Error reply instead of escaping the coroutine. "release" only answers
     * true, because cleanup happens in dispose. Unknown method names map to NonImplement.
     */
    private fun dispatchMethodCall(call: MethodCall): Pair<ResultStatus, Any?> {
      try {
        return when (call.method) {
          "switchNativeViewImage" -> Pair(ResultStatus.Success, handleSwitchImage(call))
          "setSourceImage" -> Pair(ResultStatus.Success, handleSetSourceImage(call))
          "setOriginalImage" -> Pair(ResultStatus.Success, handleSetOriginalImage(call))
          "setResultImage" -> Pair(ResultStatus.Success, handleSetResultImage(call))
          "setResultAsSource" -> Pair(ResultStatus.Success, handleSetResultAsSource())
          "exportImage" -> Pair(ResultStatus.Success, exportImage(call))
          "exportImageWithSource" -> Pair(ResultStatus.Success, handleExportImageWithSource(call))
          "applyToPlatformView" -> Pair(ResultStatus.Success, applyToPlatformView(call))
          "applyAllFaceToPlatformView" -> Pair(ResultStatus.Success, applyAllFaceToPlatform(call))
          "getEffectMask" -> Pair(ResultStatus.Success, getEffectMask(call))
          "clearCacheMode" -> Pair(ResultStatus.Success, clearCacheMode())
          "detectFaceRect" -> Pair(ResultStatus.Success, detectFaceRect())
          "release" -> Pair(ResultStatus.Success, true)
          else -> Pair(ResultStatus.NonImplement, null)
        }
      } catch (ex: Throwable) {
        Logger.error(TAG, "dispatchMethod failed", ex)
        return Pair(ResultStatus.Error, ex)
      }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
      Logger.debug(TAG, "onMethodCall ${call.method} ${call.arguments}")
      // Handlers run on the IO dispatcher and the reply is sent back on the main scope. Handlers
      // start their own main-scope coroutines to change the view, so Dart can get success before
      // the view has updated.
      AppDispatchers.mainScope.launch {
        val ret = withContext(AppDispatchers.ioDispatcher) {
          dispatchMethodCall(call)
        }
        when (ret.first) {
          ResultStatus.Success -> result.success(ret.second)
          ResultStatus.NonImplement -> result.notImplemented()
          ResultStatus.Error -> {
            // A VenusError supplies its code, message and details; any other throwable is sent
            // with its string form as the code and no message.
            when (ret.second) {
              is VenusError -> {
                val e = ret.second as VenusError
                result.error(e.code, e.errorMessage, e.details)
              }
              else -> result.error("${ret.second}", null, null)
            }
          }
        }
      }
    }

    override fun dispose() {
      Logger.debug(TAG, "dispose $viewId")
      methodChannel?.setMethodCallHandler(null)
      methodChannel = null
      // The view's bitmap is cleared before the bitmaps are recycled, so the ImageView never keeps
      // a recycled bitmap.
      imageView?.setImageBitmap(null)
      imageView = null
      BitmapRecycler.recycle(sourceImage)
      sourceImage = null
      BitmapRecycler.recycle(resultImage)
      resultImage = null
      BitmapRecycler.recycle(originalImage)
      originalImage = null
    }

    fun showBitmap(bitmap: Bitmap?, targetWidth: Int? = null, targetHeight: Int? = null) {
      // A recycled bitmap is skipped; null passes through and clears the view. The bounds are set
      // only for positive sizes, so later calls without sizes keep the earlier bounds.
      if (bitmap?.isRecycled == true) return
      EffectEngineInit.ensureInitialized()
      imageView?.apply {
        setImageBitmap(bitmap)

        if (targetWidth != null && targetWidth > 0) {
            maxWidth = targetWidth
        }

        if (targetHeight != null && targetHeight > 0) {
            maxHeight = targetHeight
        }
      }
    }

    fun handleSetOriginalImage(call: MethodCall): Boolean {
      // Arguments are [pathType, path]; the image is loaded with its edge limit set to 1600.
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val pathType = callParams[0] as String
      val path = callParams[1] as String

      val result = loadImage("[VenusNativeView] setOriginalImage()", pathType, path, 1600)
      // Only stored here, on the main scope as the other slots are; switchNativeViewImage shows it
      // when the original is requested. The previous original is recycled unless another slot
      // holds it.
      AppDispatchers.mainScope.launch {
        if (originalImage != sourceImage && originalImage != resultImage) {
          BitmapRecycler.recycle(originalImage)
        }
        originalImage = result.bitmap
      }
      return true
    }

    private fun handleSetSourceImage(call: MethodCall): Boolean {
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val pathType = callParams[0] as String
      val path = callParams[1] as String
      // Arguments are [pathType, path, viewWidth?, viewHeight?, resizeMaxEdge]; the view sizes
      // arrive as Doubles.
      val viewWidth = callParams[2] as Double?
      val viewHeight = callParams[3] as Double?
      val resizeMaxEdge = callParams[4] as Int

      // The view size is required only while no result exists yet, because only that first load is
      // shown and sized by it; later loads replace just the source.
      if (resultImage == null) {
        if (viewWidth == null || viewHeight == null) {
          throw VenusError(INVALID_PARAM, "[VenusNativeView] setSourceImage() should pass viewWidth and viewHeight when first time set sourceImage")
        }
        if (viewWidth <= 0 || viewHeight <= 0) {
          throw VenusError(INVALID_PARAM, "[VenusNativeView] setSourceImage() viewWidth and viewHeight should not be negative")
        }
      }

      val result = loadImage("[VenusNativeView] setSourceImage()", pathType, path, resizeMaxEdge)
      originalSize = listOf(result.resizedWidth, result.resizedHeight)
      // The slots are swapped on the main scope after this method has already returned true.
      AppDispatchers.mainScope.launch {
        setSourceImage(result.bitmap)
        // 未设置过结果图，结果图使用原始图
        if (resultImage == null) {
          setResultImage(result.bitmap)
          // The same bitmap now fills both the source and the result slot, which is why the
          // setters compare references before recycling.
          showBitmap(result.bitmap, viewWidth?.toInt(), viewHeight?.toInt())
        }
      }
      return true
    }

    private fun handleSetResultImage(call: MethodCall): Boolean {
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val pathType = callParams[0] as String
      val path = callParams[1] as String

      val result = loadImage("[VenusNativeView] setResultImage()", pathType, path, 1600)
      AppDispatchers.mainScope.launch {
        // The previous result is recycled here unless it is also the source or the original.
        setResultImage(result.bitmap)
        showBitmap(result.bitmap)
      }
      return true
    }

    fun handleSetResultAsSource(): Boolean {
      // A missing result throws before anything is launched, so Dart gets an error reply.
      val theResultImage = getResultImageOrThrow("[VenusNativeView] setResultAsSource()")
      AppDispatchers.mainScope.launch {
        // The source becomes the same object as the result; if no original exists yet, the old
        // source is kept as the original first.
        setSourceImage(theResultImage)
      }
      return true
    }

    fun handleSwitchImage(call: MethodCall): Boolean {
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val isOriginal = callParams[0] as Boolean
      AppDispatchers.mainScope.launch {
        // true shows the original, or the source when no original is set; false shows the result.
        val image = when {
          isOriginal && originalImage != null -> originalImage
          isOriginal -> sourceImage
          else -> resultImage
        }
        imageView?.apply {
          draw(Canvas())
        }
        showBitmap(image)
      }
      return true
    }

    fun handleExportImageWithSource(call: MethodCall): Boolean {
      val theSourceImage = getSourceImageOrThrow("[VenusNativeView] exportImageWithSource()")

      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val pathType = callParams[0] as String
      val path = callParams[1] as String
      val index = callParams[2] as Int
      // Unchecked cast; the map of effect names to parameters goes to createProfiles as it is.
      val effectList = callParams[3] as Map<String, Map<String, Any>>
      val dstPath = callParams[4] as String
      val resizeMaxEdge = callParams[5] as Int

      val loadResult = loadImage("[VenusNativeView] exportImageWithSource()", pathType, path, resizeMaxEdge)
      val image = loadResult.bitmap

      // Checked against faces that were detected on the current source, not on the image loaded
      // here.
      checkFaceIndex("[VenusNativeView] exportImageWithSource()", index)

      val profileList = ApplyEffectHelper.createProfiles(effectList)
      // Faces were found on the source, so their data is scaled to the export image: a source 800
      // wide and an export 1600 wide give 2.0, which doubles the face coordinates.
      val sourceImageScale = 1.0 * image.width / theSourceImage.width
      val faceData = ApplyEffectHelper.scaleFaceData(faceList[index], sourceImageScale, false)

      val newBitmap = ApplyEffectHelper.applyMakeupToBitmap(
        AppContextHolder.getApplicationContext(), image, profileList, faceData, null
      )
      // The rendered bitmap is scaled to the size the loader reported, then saved at quality 95.
      val scaledBitmap = Bitmap.createScaledBitmap(newBitmap, loadResult.resizedWidth, loadResult.resizedHeight, true)
      MiscUtils.saveBitmap(scaledBitmap, dstPath, 95)
      return true
    }

    private fun exportImage(call: MethodCall): Boolean {
      // Saves the current result as it is, without rendering it again.
      val theResultImage = getResultImageOrThrow("[VenusNativeView] exportImage()")
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val dstPath = callParams[0] as String
      MiscUtils.saveBitmap(theResultImage, dstPath, 95)
      return true
    }

    fun applyAllFaceToPlatform(call: MethodCall): Boolean {
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val effectList = callParams[0] as Map<String, Map<String, Any>>
      val profileList = ApplyEffectHelper.createProfiles(effectList)
      val sourceImage = getSourceImageOrThrow("[VenusNativeView] applyAllFaceToPlatformView()")

      // Effects are chained: each face's output is the next face's input, so all faces end up on
      // one bitmap. With no faces, the result is the source object itself.
      var newBitmap = sourceImage
      if (faceList.isNotEmpty()) {
        for ((index, _) in faceList.withIndex()) {
          // 当前仅支持最多三个人脸
          if (index > 2) {
            break
          }
          newBitmap = ApplyEffectHelper.applyMakeupToBitmap(
            AppContextHolder.getApplicationContext(), newBitmap, profileList, faceList[index], null
          )
        }
      }

      AppDispatchers.mainScope.launch {
        setResultImage(newBitmap)
        showBitmap(newBitmap)
      }
      return true
    }

    fun applyToPlatformView(call: MethodCall): Boolean {
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val index = callParams[0] as Int
      val effectList = callParams[1] as Map<String, Map<String, Any>>
      // Arguments are [index, effectList, effectId?]; a non-null effectId is turned into a mode
      // for applyMakeupToBitmap, and null passes no mode.
      val effectId = callParams[2] as String?

      val profileList = ApplyEffectHelper.createProfiles(effectList)
      val effectMode = effectId?.let {
        ApplyEffectHelper.getModeByName(it)
      }

      // With no profiles, the source field is shown unchanged. This branch comes before the face
      // check, so it also works when no faces have been detected.
      if (profileList.isEmpty()) {
        // 无效果时，显示源图
        AppDispatchers.mainScope.launch {
          setResultImage(sourceImage)
          showBitmap(sourceImage)
        }
        return true
      }

      // From here on, this local value replaces the field and has already been checked for null.
      val sourceImage = getSourceImageOrThrow("[VenusNativeView] applyToPlatformView()")
      checkFaceIndex("[VenusNativeView] applyToPlatformView()", index)

      val newBitmap = ApplyEffectHelper.applyMakeupToBitmap(
        AppContextHolder.getApplicationContext(), sourceImage, profileList, faceList[index], effectMode
      )
      AppDispatchers.mainScope.launch {
        setResultImage(newBitmap)
        showBitmap(newBitmap)
      }
      return true
    }

    /**
     * Renders one profile at the fixed intensity 5 for the face at index. The returned PNG bytes
     * come from resultBitmap, a new ARGB_8888 bitmap the size of the source that is passed to the
     * buffer before the effect runs. checkBuffer is then called with the profile's mode.
     */
    fun getEffectMask(call: MethodCall): ByteArray {
      val theSourceImage = getSourceImageOrThrow("[VenusNativeView] getEffectMask()")
      val callParams = call.arguments<kotlin.collections.List<*>>()!!
      val effectId = callParams[0] as String
      val index = callParams[1] as Int

      checkFaceIndex("[VenusNativeView] getEffectMask()", index)

      val profileFactory = ProfileFactory()
      val profile = profileFactory.createProfile(
        effectId, mapOf("intensity" to 5)
      ) ?: throw VenusError(INVALID_PARAM, "[VenusNativeView] getEffectMask() Can not find profile for $effectId")
      val profileList = listOf(profile)

      val resultBitmap = Bitmap.createBitmap(theSourceImage.width, theSourceImage.height, Bitmap.Config.ARGB_8888)
      val resultImageBuffer = CImageBuffer()
      // The finally block runs resultImageBuffer.detachAndroidBitmap() even when the effect or the check throws.
      try {
        resultImageBuffer.attachAndroidBitmap(resultBitmap)
        ApplyEffectHelper.applyMakeupToBitmap(context, theSourceImage, profileList,
          faceList[index], null)
        ApplyEffectHelper.checkBuffer(profile.mode, resultImageBuffer)
      } finally {
        resultImageBuffer.detachAndroidBitmap()
      }
      return MiscUtils.toPngBytes(resultBitmap)
    }

    /**
     * Applies a teethWhitener profile at intensity 5 to the first face and discards the output. It
     * returns false when the profile cannot be created, and it needs a source and at least one
     * face.
     */
    private fun clearCacheMode(): Boolean {
      val sourceImage = getSourceImageOrThrow("[VenusNativeView] clearCacheMode()")
      checkFaceIndex("[VenusNativeView] clearCacheMode()", 0)

      val profileFactory = ProfileFactory()
      val profile = profileFactory.createProfile("teethWhitener", mapOf("intensity" to 5)) ?: return false
      val profileList = listOf(profile)
      ApplyEffectHelper.applyMakeupToBitmap(
        context, sourceImage, profileList,
        faceList[0], null)
      return true
    }

    private fun detectFaceRect(): Map<String, Any?> {
      val sourceImage = getSourceImageOrThrow("[VenusNativeView] detectFaceRect()")
      // originalSize is filled only by setSourceImage, so this call needs that step first.
      if (originalSize.size < 2) {
        throw VenusError(INVALID_RESOURCE, "[VenusNativeView] detectFaceRect() can not find originalSize")
      }
      // Detection replaces the face list, so indexes from any earlier detection can now point to
      // other faces.
      faceList = ApplyEffectHelper.getFaceDataList(sourceImage)
      return ApplyEffectHelper.buildDetectionResult(
        faceList,
        listOf(sourceImage.width, sourceImage.height),
        originalSize,
        useLiveLandmarks = false,
        shouldScaleInPlace = false
      )
    }

    private fun loadImage(prefix: String, pathType: String, path: String, resizeMaxEdge: Int?): EffectImage {
      // An unsupported pathType resolves to null and is reported as INVALID_PARAM.
      val fullPath = MiscUtilsPlugin.resolvePath(pathType, path)
        ?: throw VenusError(INVALID_PARAM, "$prefix Not supported pathType: ${pathType}")

      val loadResult: EffectImage?
      if (resizeMaxEdge == null) {
        val bitmap = BitmapFactory.decodeFile(File(fullPath).absolutePath)
        loadResult = EffectImage(bitmap.width, bitmap.height, bitmap!!)
      } else {
        val imageBytes = File(fullPath).readBytes()
        loadResult = MiscUtils.loadImageToLimit(imageBytes, resizeMaxEdge)
      }

      if (loadResult == null) {
        throw VenusError(INVALID_IMAGE_CONTENT, "$prefix Invalid image content, path: $fullPath")
      }

      return loadResult
    }

    fun getSourceImageOrThrow(prefix: String): Bitmap {
      return this.sourceImage ?: throw VenusError(INVALID_RESOURCE, "$prefix sourceImage not exist")
    }

    fun getResultImageOrThrow(prefix: String): Bitmap {
      return this.resultImage ?: throw VenusError(INVALID_RESOURCE, "$prefix resultImage not exist")
    }

    fun checkFaceIndex(prefix: String, index: Int) {
      // An empty list and an index at or past its size are reported separately; index 2 with two
      // faces throws.
      if (faceList.isEmpty()) {
        throw VenusError(INVALID_FACE_INDEX, "$prefix No face data")
      }
      if (index >= faceList.size) {
        throw VenusError(INVALID_FACE_INDEX, "$prefix Invalid faceIndex value: $index, faceList: ${faceList.size}")
      }
    }

    fun setResultImage(bitmap: Bitmap?) {
      EffectEngineInit.ensureInitialized()
      // The old result is recycled only when no other slot holds it. On a new view, the source and
      // the result are the same object, so the first effect does not recycle the source.
      if (resultImage != sourceImage && resultImage != originalImage) {
        BitmapRecycler.recycle(resultImage)
      }
      resultImage = bitmap
    }

    fun setSourceImage(bitmap: Bitmap?) {
      EffectEngineInit.ensureInitialized()
      // The first time a source is replaced, the old source becomes the original, unless
      // setOriginalImage already set one. On the second setSourceImage, the original then equals
      // the old source, so the old source is not recycled.
      if (originalImage == null && sourceImage != null) {
        originalImage = sourceImage
      }
      if (sourceImage != originalImage && sourceImage != resultImage) {
        BitmapRecycler.recycle(sourceImage)
      }
      sourceImage = bitmap
    }
  }
}
