/*
 * Reshape profile whose apply step passes the intensity held by ReshapeProfileBase straight to v
 * on the supplied pipeline settings.
 */
package app.reshape

import android.content.Context
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class VenusVApplier(mode: MakeupMode, map: Map<String, Any>) :
    ReshapeProfileBase(mode, map) {
    override fun apply(
        context: Context,
        faceData: FaceData,
        venusPipelineSetting: UIVenusPipelineSettings,
    ) {
        venusPipelineSetting.v(intensity)
    }
}
