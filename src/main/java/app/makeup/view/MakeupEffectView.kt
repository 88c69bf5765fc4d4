/*
 * Shows a makeup-rendered photo inside a Flutter platform view and drives it through a per-view
 * method channel. setSourceImage must come first: it decodes and rescales the image, stores it as
 * both source and current result, and detects faces. applyProfiles and applyEffectFilter then
 * render from that stored source, so each call starts from the unmodified image rather than the
 * previous output. The engine is initialised asynchronously at construction, and setSourceImage
 * and applyProfiles block until its models are loaded.
 */
package app.makeup.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import app.face.FaceData
import app.makeup.effect.MakeupRenderer
import app.makeup.effect.ToggleProfile
import app.makeup.feature.MakeupType
import com.torletro.youcammakeup.core.VenusEngine
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData
import com.torletro.youcammakeup.jniproxy.UIFaceMetadata
import com.torletro.youcammakeup.jniproxy.UIFaceMetadataVector
import com.torletro.youcammakeup.jniproxy.UIFaceRect
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector
import com.renvivel.yce.effectservice.ImageBufferWrapper
import base.AppContextHolder
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MakeupEffectView(context: Context, messenger: BinaryMessenger,
                       id: Int, private val assets: FlutterPlugin.FlutterAssets?) : PlatformView, MethodChannel.MethodCallHandler {

    companion object MakeupEffectViewCompanion {
        const val TAG = "MakeupEffectView"
    }

    private var context: Context
    /**
     * The single view handed to Flutter; every handler changes what it displays.
     */
    private val imageView = ImageView(context)
    /**
     * Set only by setSourceImage; while null, applyEffectFilter answers false and applyProfiles
     * renders nothing.
     */
    private var sourceBitmap: Bitmap? = null

    private var sourceWidth: Double? = null
    private var sourceHeight: Double? = null

    /**
     * Detected faces in engine order, with ids equal to their index; refilled on each
     * setSourceImage.
     */
    private var faces = ArrayList<FaceData>()

    private var channel: MethodChannel

    init {
        this.context = context
        // Engine setup runs on an io thread; the Completable is subscribed without an error
        // callback.
        createInitTask().subscribe()

        // The id suffix gives each view instance its own channel, so several views never share
        // calls.
        channel = MethodChannel(messenger, "plugins.yce/makeup_effect_view_$id")
        channel.setMethodCallHandler(this)
    }

    /**
     * Last makeup output shown by applyProfiles; reset to the source whenever a new image is
     * loaded.
     */
    private var resultBitmap: Bitmap? = null

    private fun applyEffect(call: MethodCall, result: MethodChannel.Result, assets: FlutterPlugin.FlutterAssets?) {
        val args = call.arguments<List<*>>()!!
        val assetPath = args[0] as String
        val strength = args[1] as Double

        val sourceBitmap = this.sourceBitmap
        if (sourceBitmap != null && assets != null) {
            // An empty asset name clears the filter by showing the stored source.
            if (assetPath.isEmpty()) {
                imageView.setImageBitmap(sourceBitmap)
                result.success(true)
                return
            }
            val assetFullPath = "asset://" + assets.getAssetFilePathByName(assetPath)
            // Renders into a copy, so the stored source stays unmodified for later calls.
            val inputBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false)
            // Only the first detected face is passed; null when none were found.
            val faceData = if (faces.isNotEmpty()) {
                faces[0]
            } else {
                null
            }
            val buffer = ImageBufferWrapper(inputBitmap)
            // Rendering runs on an io thread and the reply is sent on the main thread; the buffer
            // is released after either outcome, and a failure is reported as false rather than as
            // a channel error.
            Completable.fromAction {
                // Strength is scaled by 100, so 0.5 becomes 50.
                MakeupRenderer.applyColorTable(buffer, assetFullPath, strength.toFloat() * 100, faceData)
                buffer.copyToBitmap(inputBitmap)
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { buffer.release() }
                    .subscribe({
                        imageView.setImageBitmap(inputBitmap)
                        result.success(true)
                    }, { error ->
                        Logger.error("applyEffectFilter", "error message $error")
                        result.success(false)
                    })

        } else {
            result.success(false)
        }
    }

    private fun applyProfiles(call: MethodCall, result: MethodChannel.Result) {
        // Blocks the calling thread until the models are loaded.
        VenusEngine.getInstance().waitModelLoaded()
        val profiles = mutableMapOf<MakeupType, ToggleProfile>()
        val profileData: Map<String, Any?> = call.arguments()!!
        // Each key names a makeup type and its value must be one map; other values are skipped,
        // and parseProfile may reject an entry by returning null. Two keys parsed to the same type
        // keep the later one.
        for (key in profileData.keys) {
            val profileList = mutableListOf<Map<String, Any>>()
            val item = profileData.getValue(key)
            if (item is Map<*, *>) {
                profileList.add(item as Map<String, Any>)
            }
            for (profile in profileList) {
                val pair = MakeupRenderer.parseProfile(key, profile)
                if (pair != null) {
                    profiles[pair.first] = pair.second
                }
            }
        }
        if (faces.isNotEmpty() && this.sourceBitmap != null) {
            var sourceBitmap: Bitmap = this.sourceBitmap!!
            // Each face is rendered onto the previous pass's output, so makeup accumulates across
            // faces on one bitmap.
            for (i in 0..faces.size - 1) {
                // 最多渲染前三张人脸
                if (i > 2) break
                sourceBitmap = MakeupRenderer.applyMakeup(AppContextHolder.getApplicationContext(), sourceBitmap, profiles,
                        faces[i])
                this.resultBitmap = sourceBitmap
            }
        }
        // With no faces or no source this shows the earlier result, which is the plain source
        // after a load, or null before any load.
        imageView.setImageBitmap(resultBitmap)
        result.success(true)
    }

    /// 初始化美妆引擎
    private fun createInitTask(): Completable {
        return Completable.fromAction {
            initEngine()
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun initEngine() {
        VenusEngine.getInstance().applyInternalPaths(true)
        VenusEngine.getInstance().waitModelLoaded()
    }

    private fun loadSourceImage(call: MethodCall, result: MethodChannel.Result) {
        VenusEngine.getInstance().waitModelLoaded()
        val args: List<*> = call.arguments()!!
        // Expects the bytes, then the display width and height as doubles; a missing or
        // non-positive value answers false.
        val sourceData: ByteArray? = args[0] as? ByteArray
        val width: Double? = args[1] as? Double
        val height: Double? = args[2] as? Double

        if (sourceData == null || width == null || width <= 0 || height == null || height <= 0) {
            result.success(false)
            return
        }

        // 展示源图
        val bitmap = BitmapFactory.decodeByteArray(sourceData, 0, sourceData.size)
        // The width is fixed at 1080 and the height follows the supplied aspect, not the decoded
        // one: width 360 and height 480 give 1080x1440.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1080, (1080 * height / width).toInt(), true)
        sourceBitmap = scaledBitmap

        // 如果没有效果直接显示的话，使用源图
        resultBitmap = sourceBitmap

        // 分析源图人脸
        faces.clear()
        val buffer: ImageBufferWrapper = ImageBufferWrapper(scaledBitmap)
        val faceCount = VenusEngine.getInstance().analyzeImage(buffer.imageBuffer)
        // With no faces the reply is an empty list instead of true, and the view and its size
        // limits are not updated.
        if (faceCount <= 0) {
            buffer.release()
            result.success(listOf<Bitmap?>())
            return
        }

        // 读取每一张人脸的数据
        // 人脸矩形
        val faceRectVector = UIFaceRectVector()
        VenusEngine.getInstance().getFaceInfos(faceCount, faceRectVector)
        Logger.d(TAG, "ｖ: $faceCount")
        val faceRectVectorTemp = UIFaceRectVector()
        val faceMetadataVectorTemp = UIFaceMetadataVector()
        VenusEngine.getInstance().getFaceInfos(faceCount, faceRectVectorTemp)
        VenusEngine.getInstance().getFaceMetadata(faceCount, faceMetadataVectorTemp)
        // Rects and metadata come from parallel vectors indexed by face.
        for (i in 0..faceCount - 1) {
            val faceRectTemp = UIFaceRect(faceRectVectorTemp.get(i))
            val faceMetadataTemp = UIFaceMetadata(faceMetadataVectorTemp.get(i))
            val faceAlignmentDataTemp = UIFaceAlignmentData()
            VenusEngine.getInstance().getFaceAlignmentData(faceRectTemp, faceAlignmentDataTemp)
            // The mouth detection result is stored as the face's frontal flag.
            val faceshape = VenusEngine.getInstance().detectOpenMouth(faceRectTemp)

            val face = FaceData(i)
            face.rect = faceRectTemp
            face.metadata = faceMetadataTemp
            face.alignment = faceAlignmentDataTemp
            face.setFlags(FaceData.FaceFlags().apply {
                setFrontal(faceshape)
            })
            faces.add(face)
        }
        // Released only after alignment has been read for every face.
        buffer.release()

        sourceWidth = width
        sourceHeight = height

        // 设置源图渲染限制尺寸
        imageView.setMaxWidth(width.toInt())
        imageView.setMaxHeight(height.toInt())
        imageView.setImageBitmap(resultBitmap)
        result.success(true)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG, "onMethodCall ${call.method}")
        when (call.method) {
            "setSourceImage" -> {
                loadSourceImage(call, result)
            }
            "applyProfiles" -> {
                applyProfiles(call, result)
            }
            "applyEffectFilter" -> {
                applyEffect(call, result, assets)
            }
            else -> {
                // Any other method name is answered as not implemented.
                result.notImplemented()
            }
        }
    }

    override fun getView(): View {
        return imageView
    }

    override fun dispose() {
        Logger.d(TAG, "dispose")
    }
}
