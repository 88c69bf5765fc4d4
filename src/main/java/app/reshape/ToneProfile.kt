/*
 * Maps the tone profile onto the pipeline: apply switches the tone step on or off from the
 * isEnabled flag held by BaseProfile and ignores context and face data.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

class ToneProfile(mode: MakeupMode, map: Map<String, Any?>) : BaseProfile(mode, map) {
    override fun apply(
        context: Context,
        faceData: FaceData,
        venusPipelineSetting: UIVenusPipelineSettings
    ) {
        venusPipelineSetting.setToneEnabled(isEnabled)
    }
}
