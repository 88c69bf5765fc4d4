/*
 * Parses an eye makeup profile from a loosely typed map into a UI color, an intensity, encoded
 * model images and four eye landmark points. prepare decodes each model image, writes it to a file
 * under the app's files directory and records the paths in modelCache, then fills eyeRect from
 * eyePosition; both stay empty until prepare runs.
 */
package app.makeup.effect

import android.content.Context
import android.graphics.BitmapFactory
import aicolor.plugin.ImageCodec
import com.torletro.youcammakeup.core.ArgsChecker
import com.torletro.youcammakeup.jniproxy.UIColor
import com.torletro.youcammakeup.jniproxy.UIFacePoint
import com.torletro.youcammakeup.jniproxy.UIModelEyeRect
import com.pf.common.utility.Logger
import java.io.File
import java.util.UUID

class EyeEffect(map: Map<String, *>) : ToggleProfile(map) {


    /////////////////////////////////////////////////////////////////////////////
    //Properties
    /////////////////////////////////////////////////////////////////////////////
    val color: UIColor? = ArgbColor.parseColor(map["color"] as? Map<String, Any>)?.getUiColor()
    /**
     * A missing key gives 0; a present value that is not an Int throws ClassCastException.
     */
    val intensity = (map["intensity"] ?: 0) as Int
    private val models: ArrayList<ByteArray>? = map["models"] as? ArrayList<ByteArray>
    private val eyePosition: List<List<Double>>? = map["eyePosition"] as? List<List<Double>>

    val modelCache = ArgsChecker.CheckedFaceModelCacheVector()
    val eyeRect = UIModelEyeRect()

    /////////////////////////////////////////////////////////////////////////////
    //Public Methods
    /////////////////////////////////////////////////////////////////////////////
    public fun prepare(context: Context) {
        val modelDir = context.filesDir.absolutePath + "/model"
        // A null or empty models list makes the elvis below return at once, so eyeRect is left
        // unset too; a non-empty list yields Unit from let and execution goes on.
        models.takeIf{!it.isNullOrEmpty()}?.let {
            for(model in it) {
                val modelBitmap = ImageCodec.loadImage(model, BitmapFactory.Options())
                // Each model gets a fresh random file name, so calling prepare again writes new
                // files and appends more paths to modelCache rather than replacing them.
                val modelId = UUID.randomUUID()
                val modelPath = modelDir + "/" + modelId
                val dirFile = File(modelDir)

                if (!dirFile.exists()) {
                    dirFile.mkdirs()
                }

                if (!ImageCodec.dumpToFile(modelBitmap, modelPath, false, null)) {
                    Logger.d("MakeupEffectView", "dump model to cache fail")
                }

                modelCache.add(modelPath)
            }
        } ?: return

        // Needs at least four points of two coordinates each, in the order left, top, right,
        // bottom; a shorter non-empty list throws IndexOutOfBoundsException.
        eyePosition.takeIf{!it.isNullOrEmpty()}?.let {

            val left = UIFacePoint().apply {
                setX(it[0][0].toFloat())
                setY(it[0][1].toFloat())
            }
            val top = UIFacePoint().apply {
                setX(it[1][0].toFloat())
                setY(it[1][1].toFloat())
            }
            val right = UIFacePoint().apply {
                setX(it[2][0].toFloat())
                setY(it[2][1].toFloat())
            }
            val bottom = UIFacePoint().apply {
                setX(it[3][0].toFloat())
                setY(it[3][1].toFloat())
            }

            eyeRect.setLeft(left)
            eyeRect.setRight(right)
            eyeRect.setTop(top)
            eyeRect.setBottom(bottom)
        }
    }
}
