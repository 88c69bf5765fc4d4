/*
 * Maps the shadow profile onto the pipeline: apply copies the intensity held by ReshapeProfileBase
 * into the shadow setting and ignores context and face data.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

class ShadowProfile(mode: MakeupMode, map: Map<String, Any?>) : ReshapeProfileBase(mode, map) {
    override fun apply(
        context: Context,
        faceData: FaceData,
        venusPipelineSetting: UIVenusPipelineSettings
    ) {
        venusPipelineSetting.setShadowIntensity(intensity)
    }
}
