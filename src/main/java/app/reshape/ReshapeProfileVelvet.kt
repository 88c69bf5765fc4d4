/*
 * Forwards the intensity read from the profile map to venusPipelineSetting.C0 on apply, ignoring
 * context and face data; a missing key sends 0.
 */
package app.reshape

import android.content.Context
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class ReshapeProfileVelvet(
    mode: MakeupMode,
    map: Map<String, Any?>
) : ReshapeProfileBase(mode, map) {

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        venusPipelineSetting.C0(getIntensity())
    }
}
