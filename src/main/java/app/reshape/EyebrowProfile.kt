/*
 * Builds an eyebrow effect from a settings map: the constructor reads colour, strength and shape
 * values with defaults, and apply prepares models before passing everything to the pipeline
 * settings' H call in one go. prepareModels writes the model bytes as image files under the app's
 * files/model folder, records each path in modelCache, and fills three of the five brow rects from
 * the point list. H reads the cache and rects as prepareModels left them, so that step must come
 * first, which apply ensures.
 */
package app.reshape

import app.mode.FaceMode
import app.makeup.MakeupMode
import app.venus.ArgsChecker
import app.face.FaceData
import aicolor.plugin.ImageUtils
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import com.torletro.youcammakeup.jniproxy.UIFacePoint
import com.torletro.youcammakeup.jniproxy.UIModelBrowEngineRect
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import com.pf.common.utility.Logger
import java.io.File
import java.util.UUID

class EyebrowProfile(mode: MakeupMode, map: Map<String, Any?>): BaseProfile(mode, map) {
    /**
     * Null when the map has no color entry, and that null is passed straight into H.
     */
    private val color = ArgbColor.parseMap(map["color"] as? Map<String, Any?>)?.uiColor
    /**
     * Each numeric field defaults to 0 when its key is absent, but throws ClassCastException if a
     * value is present and not an Int, e.g. a Double 0.5.
     */
    private val intensity = (map["intensity"] ?: 0) as Int
    private val thickness = (map["thickness"] ?: 0) as Int
    private val hiddenIntensity = (map["hiddenIntensity"] ?: 0) as Int
    /**
     * Unlike the other flags, is3DMode defaults to true.
     */
    private val is3DMode = (map["is3DMode"] ?: true) as Boolean
    private val curvature = (map["curvature"] ?: 0) as Int
    private val definition = (map["definition"] ?: 0) as Int
    private val positionX = (map["position_x"] ?: 0) as Int
    private val positionY = (map["position_y"] ?: 0) as Int
    private val headLocation = (map["headLocation"] ?: 0) as Int
    private val tailLocation = (map["tailLocation"] ?: 0) as Int
    private val oversize = (map["oversize"] ?: 0) as Int
    private val goldenRatio = (map["goldenRatio"] ?: false) as Boolean
    private val matchOriginalThickness = (map["matchOriginalThickness"] ?: false) as Boolean
    private val modelPoints = PointSpec.parseList(map["modelPoints"] as? List<List<Any?>>)
    private val modelCache = ArgsChecker.NonNullVector()
    private val browRect1 = UIModelBrowEngineRect()
    private val browRect2 = UIModelBrowEngineRect()
    private val browRect3 = UIModelBrowEngineRect()
    private val browRect4 = UIModelBrowEngineRect()
    private val browRect5 = UIModelBrowEngineRect()
    private val modelBytes = map["model"] as? ByteArray
    /**
     * Set after the first apply has prepared the models; later applies reuse its files and cache.
     */
    private var modelsPrepared = false
    /**
     * The mode is parsed on the first read of browMode, not at construction.
     */
    private val modelMode = lazy { parseMode(map) }
    val browMode
        get() = modelMode.value

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        if (!modelsPrepared) {
            prepareModels(context)
            modelsPrepared = true
        }
        venusPipelineSetting.H(
            intensity,
            hiddenIntensity,
            color,
            modelCache,
            browRect1,
            browRect2,
            browRect3,
            browRect4,
            browRect5,
            browMode,
            0,
            faceData.size.width(),
            faceData.size.height(),
            positionX,
            positionY,
            thickness,
            curvature,
            definition,
            oversize,
            headLocation,
            tailLocation,
            goldenRatio,
            matchOriginalThickness,
            is3DMode
        )
    }

    companion object {
        /**
         * A missing key reads as 0, and any value for which fromValue returns null falls back to
         * EYEBROW_ORIGINAL_MODE.
         */
        fun parseMode(map: Map<*,*>): FaceMode {
            val v = (map["mode"] ?: 0) as Int
            return FaceMode.fromValue(v) ?: FaceMode.EYEBROW_ORIGINAL_MODE
        }
    }

    // Writes the model image to a new file under the model cache folder and registers its path.
    fun dumpModel(context: Context, bs: ByteArray?) {
        val modelDirPath = context.filesDir.absolutePath + "/model"

        // A null byte array leaves the cache unchanged; only the folder path has been computed.
        bs ?: return
        val bitmap = ImageUtils.loadImage(bs, BitmapFactory.Options())

        // A random UUID name means every call writes a new file instead of overwriting an earlier
        // one.
        var path: String = modelDirPath + "/" + UUID.randomUUID()
        val modelDir = File(modelDirPath)
        if (!modelDir.exists()) {
            modelDir.mkdirs()
        }

        if (!ImageUtils.dumpToFile(bitmap, path, false, null)) {
            Logger.debug("VenusViewPlugin", "dump model to cache fail")
        }
        modelCache.add(path)
    }

    /**
     * Calls dumpModel three times with the same bytes, so each call adds three paths to
     * modelCache.
     */
    fun prepareModels(context: Context) {
        dumpModel(context, modelBytes)
        dumpModel(context, modelBytes)
        dumpModel(context, modelBytes)

        // A non-empty list must hold at least nine points or indexing throws; consecutive groups
        // of three fill browRect1, browRect4 and browRect5.
        if (!modelPoints.isNullOrEmpty()) {
            setRect(
                browRect1, modelPoints[0].point, modelPoints[1].point, modelPoints[2].point
            )
            setRect(
                browRect4, modelPoints[3].point, modelPoints[4].point, modelPoints[5].point
            )
            setRect(
                browRect5, modelPoints[6].point, modelPoints[7].point, modelPoints[8].point
            )
        }
    }

    /**
     * Converts the three integer points to float face points and hands them to the rect as its
     * head, top and tail.
     */
    fun setRect(rect: UIModelBrowEngineRect, head: Point, top: Point, tail: Point) {
        var headPoint = UIFacePoint()
        headPoint.setX(head.x.toFloat())
        headPoint.setY(head.y.toFloat())
        var topPoint = UIFacePoint()
        topPoint.setX(top.x.toFloat())
        topPoint.setY(top.y.toFloat())
        var tailPoint = UIFacePoint()
        tailPoint.setX(tail.x.toFloat())
        tailPoint.setY(tail.y.toFloat())
        rect.setHead(headPoint)
        rect.setTop(topPoint)
        rect.setTail(tailPoint)
    }
}
