/*
 * Turns a profile map into a chin reshape adjustment by passing the inherited intensity to the
 * pipeline settings.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

class ChinReshapeProfile(mode: MakeupMode, map: Map<String, Any?>) : ReshapeProfileBase(mode, map) {
    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        // Only intensity is read here; context and face data are not consulted.
        venusPipelineSetting.setChinReshape(intensity)
    }
}
