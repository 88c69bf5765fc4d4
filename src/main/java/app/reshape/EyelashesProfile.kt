package app.reshape

import android.content.Context
import android.graphics.BitmapFactory
import app.makeup.MakeupMode
import app.venus.ArgsChecker
import app.face.FaceData
import aicolor.plugin.ImageUtils
import com.torletro.youcammakeup.jniproxy.UIFacePoint
import com.torletro.youcammakeup.jniproxy.UIModelEyeRect
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import com.pf.common.utility.Logger
import java.io.File
import java.util.UUID

class EyelashesProfile(mode: MakeupMode, map: Map<String, Any?>): BaseProfile(mode, map) {
    private val color = ArgbColor.parseMap(map["color"] as? Map<String, Any?>)?.uiColor
    private val intensity = (map["intensity"] ?: 0) as Int
    /**
     * Each element must be a ByteArray, or the cast in dumpModels throws.
     */
    private val models = map["models"] as? ArrayList<*>
    /**
     * When present, it needs at least four entries, each a list whose first two items are numbers
     * used as x and y.
     */
    private val eyePosition = map["eyePosition"] as? List<*>
    private val modelCache = ArgsChecker.NonNullVector()
    private val eyeRect = UIModelEyeRect()
    // Set after the first apply has written the models; later applies reuse its files and cache.
    private var modelsDumped = false

    // Writes each model image to the cache folder, then fills the eye rect from the eye positions.
    private fun dumpModels(context: Context) {
        val modelDirPath = context.filesDir.absolutePath + "/model"

        // With no models, the method returns before the eye points are read, so eyeRect keeps
        // whatever it held before.
        if (models.isNullOrEmpty()) return
        for (it in models) {
            val bitmap =
                ImageUtils.loadImage(it as ByteArray, BitmapFactory.Options())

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

        if (!eyePosition.isNullOrEmpty()) {
            var left = UIFacePoint()
            left.setX((eyePosition[0] as List<Number>)[0].toDouble().toFloat())
            left.setY((eyePosition[0] as List<Number>)[1].toDouble().toFloat())
            var top = UIFacePoint()
            top.setX((eyePosition[1] as List<Number>)[0].toDouble().toFloat())
            top.setY((eyePosition[1] as List<Number>)[1].toDouble().toFloat())
            var right = UIFacePoint()
            right.setX((eyePosition[2] as List<Number>)[0].toDouble().toFloat())
            right.setY((eyePosition[2] as List<Number>)[1].toDouble().toFloat())
            var bottom = UIFacePoint()
            bottom.setX((eyePosition[3] as List<Number>)[0].toDouble().toFloat())
            bottom.setY((eyePosition[3] as List<Number>)[1].toDouble().toFloat())
            // Points are not stored in list order: the second and third go to top and right
            // respectively.
            eyeRect.setLeft(left)
            eyeRect.setRight(right)
            eyeRect.setTop(top)
            eyeRect.setBottom(bottom)
        }
    }

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        if (!modelsDumped) {
            dumpModels(context)
            modelsDumped = true
        }
        venusPipelineSetting.I(intensity, color, modelCache, eyeRect,0)
    }
}
