/*
 * Reshape profile that sends the inherited intensity to Z with its sign flipped.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

/** Passes the negated profile intensity to the pipeline settings.  */
internal class HeadSizeProfile(mode: MakeupMode, map: Map<String, Any?>) :
    ReshapeProfileBase(mode, map) {
    override fun apply(
        context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings
    ) {
        // A profile intensity of 30 reaches Z as -30; the context and face data are unused.
        venusPipelineSetting.Z(-intensity)
    }
}
