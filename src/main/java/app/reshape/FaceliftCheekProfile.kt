/*
 * Builds the facelift cheek adjustment from a profile map and writes its inherited intensity into
 * the pipeline settings.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

class FaceliftCheekProfile(mode: MakeupMode, map: Map<String, Any?>) : ReshapeProfileBase(mode, map) {
    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        // Only intensity is read; context and face data are not consulted.
        venusPipelineSetting.setFaceliftCheek(intensity)
    }
}
