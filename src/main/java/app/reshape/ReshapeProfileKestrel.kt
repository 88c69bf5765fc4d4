/*
 * Passes the inherited isEnabled value to venusPipelineSetting.s0 on apply; it extends BaseProfile
 * directly, so no intensity is read from the map.
 */
package app.reshape

import android.content.Context
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class ReshapeProfileKestrel(
    mode: MakeupMode,
    map: Map<String, Any?>
) : BaseProfile(mode, map) {

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        venusPipelineSetting.s0(isEnabled)
    }
}
