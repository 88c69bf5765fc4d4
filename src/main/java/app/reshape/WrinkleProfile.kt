/*
 * Reshape filter that sends the same inherited intensity to three pipeline settings calls in turn:
 * E0, then D0, then F0, ignoring the context and face data.
 */
package app.reshape

import android.content.Context
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class WrinkleProfile(mode: MakeupMode, map: Map<String, Any?>): ReshapeProfileBase(mode, map) {

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        venusPipelineSetting.E0(intensity)
        venusPipelineSetting.D0(intensity)
        venusPipelineSetting.F0(intensity)
    }

}
