/*
 * Passes both the inherited isEnabled value and the map-read intensity to venusPipelineSetting.y0
 * in one call on apply; context and face data go unused.
 */
package app.reshape

import android.content.Context
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class TeethWhitenerProfile(
    mode: MakeupMode,
    map: Map<String, Any?>
) : ReshapeProfileBase(mode, map) {

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        venusPipelineSetting.y0(isEnabled, getIntensity())
    }
}
