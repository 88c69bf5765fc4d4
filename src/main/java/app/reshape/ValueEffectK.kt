/*
 * Reshape profile that forwards the inherited intensity unchanged through k.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

/** Passes the profile intensity to the pipeline settings.  */
internal class ValueEffectK(mode: MakeupMode, map: Map<String, Any?>) :
    ReshapeProfileBase(mode, map) {
    /**
     * The context and face data are unused; only the stored intensity is sent, once per call.
     */
    override fun apply(
        context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings
    ) {
        venusPipelineSetting.k(intensity)
    }
}
