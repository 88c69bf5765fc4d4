/*
 * Parses an eyebrow profile from a loosely typed map into a face mode, a color, integer and
 * boolean shape settings, one encoded model image and a flat list of landmark points. prepare
 * turns the model into a cached file path in modelCache and copies landmark triples into the brow
 * rects, which stay empty until it is called.
 */
package app.makeup.effect

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import aicolor.plugin.ImageCodec
import com.torletro.youcammakeup.core.ArgsChecker
import com.torletro.youcammakeup.jniproxy.UIColor
import com.torletro.youcammakeup.jniproxy.UIFacePoint
import com.torletro.youcammakeup.jniproxy.UIModelBrowEngineRect
import app.mode.FaceMode
import com.pf.common.utility.Logger
import java.io.File
import java.util.UUID

class EyebrowEffect(map: Map<String, *>) : ToggleProfile(map) {


    /////////////////////////////////////////////////////////////////////////////
    //Properties
    /////////////////////////////////////////////////////////////////////////////
    val mode: FaceMode by lazy {
        // A missing key counts as 0. A value FaceMode does not know falls back to the
        // original-eyebrow mode.
        val modeValue = (map["mode"] ?: 0) as Int
        FaceMode.fromValue(modeValue) ?: FaceMode.EYEBROW_ORIGINAL_MODE
    }
    val color: UIColor? = ArgbColor.parseColor(map["color"] as? Map<String, Any>)?.getUiColor()
    /**
     * Like the other numeric settings, a missing key gives 0 and a non-Int value throws
     * ClassCastException.
     */
    val intensity = (map["intensity"] ?: 0) as Int
    val thickness: Int = (map["thickness"] ?: 0) as Int
    val hiddenIntensity: Int = (map["hiddenIntensity"] ?: 0) as Int
    /**
     * Unlike the other flags, a missing is3DMode reads as true.
     */
    val is3DMode: Boolean = (map["is3DMode"] ?: true) as Boolean
    val curvature: Int = (map["curvature"] ?: 0) as Int
    val definition: Int = (map["definition"] ?: 0) as Int
    val positionX: Int = (map["position_x"] ?: 0) as Int
    val positionY: Int = (map["position_y"] ?: 0) as Int
    val headLocation: Int = (map["headLocation"] ?: 0) as Int
    val tailLocation: Int = (map["tailLocation"] ?: 0) as Int
    val oversize: Int = (map["oversize"] ?: 0) as Int
    val goldenRatio: Boolean = (map["goldenRatio"] ?: false) as Boolean

    val matchOriginalThickness: Boolean = (map["matchOriginalThickness"] ?: false) as Boolean

    private val modelPoints: List<PointData>? = PointData.parseList(map["modelPoints"] as? List<List<Int>>)

    private val model: ByteArray? = map["model"] as? ByteArray

    val modelCache = ArgsChecker.CheckedFaceModelCacheVector()
    val browRectFirst = UIModelBrowEngineRect()
    val browRectSecond = UIModelBrowEngineRect()
    val browRectThird = UIModelBrowEngineRect()
    val browRectFourth = UIModelBrowEngineRect()
    val browRectFifth = UIModelBrowEngineRect()

    /////////////////////////////////////////////////////////////////////////////
    //Private Methods
    /////////////////////////////////////////////////////////////////////////////
    private fun saveModel(context: Context, modelBytes: ByteArray?) {
        val modelDir = context.filesDir.absolutePath + "/model"
        modelBytes?.let {
            val modelBitmap = ImageCodec.loadImage(it, BitmapFactory.Options())
            val modelId = UUID.randomUUID()
            val modelPath = modelDir + "/" + modelId
            val dirFile = File(modelDir)

            // The directory is created before the write because dumpToFile writes the file
            // directly into it.
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }

            if (!ImageCodec.dumpToFile(modelBitmap, modelPath, false, null)) {
                Logger.d("MakeupEffectView", "dump model to cache fail")
            }

            modelCache.add(modelPath)
        }
    }

    /**
     * Copies three integer points into the rect's head, top and tail as floats; for example
     * Point(12, 40) becomes (12.0, 40.0).
     */
    private fun setRectPoints(rect: UIModelBrowEngineRect, head: Point, top: Point, tail: Point) {
        val headPoint = UIFacePoint().apply {
            setX(head.x.toFloat())
            setY(head.y.toFloat())
        }
        val topPoint = UIFacePoint().apply {
            setX(top.x.toFloat())
            setY(top.y.toFloat())
        }
        val tailPoint = UIFacePoint().apply {
            setX(tail.x.toFloat())
            setY(tail.y.toFloat())
        }

        rect.setHead(headPoint)
        rect.setTop(topPoint)
        rect.setTail(tailPoint)
    }

    /////////////////////////////////////////////////////////////////////////////
    //Public Methods
    /////////////////////////////////////////////////////////////////////////////
    public fun prepare(context: Context) {
        saveModel(context, model)
        saveModel(context, model)
        saveModel(context, model)
        // The list is read as consecutive head, top, tail triples: indices 0 to 2 fill
        // browRectFirst, 3 to 5 browRectFourth and 6 to 8 browRectFifth, so a non-empty list needs
        // at least nine points or it throws IndexOutOfBoundsException; a null or empty list leaves
        // the rects unchanged.
        modelPoints
            .takeIf{!it.isNullOrEmpty()}
            ?.let {
                setRectPoints(browRectFirst, it[0].point, it[1].point, it[2].point)
                setRectPoints(browRectFourth, it[3].point, it[4].point, it[5].point)
                setRectPoints(browRectFifth, it[6].point, it[7].point, it[8].point)
            }
    }

}
