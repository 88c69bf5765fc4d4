/*
 * Reshape filter whose apply step passes the inherited intensity to the pipeline settings' b call
 * and ignores the context and face data.
 */
package app.reshape

import android.content.Context
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class BSettingFilter(mode: MakeupMode, map: Map<String, Any?>): ReshapeProfileBase(mode, map) {

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        venusPipelineSetting.b(intensity)
    }

}
