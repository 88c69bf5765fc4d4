/*
 * Reshape filter that sends the same inherited intensity to three pipeline settings calls in turn:
 * wrinkle, then fine-line, then deep-wrinkle removal, ignoring the context and face data.
 */
package app.reshape

import android.content.Context
import app.makeup.EffectMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings
import app.face.FaceData

class E0F0SettingFilter(mode: EffectMode, map: Map<String, Any?>): ReshapeProfileBase(mode, map) {

    override fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings) {
        venusPipelineSetting.setWrinkleRemoval(intensity)
        venusPipelineSetting.setFineLineRemoval(intensity)
        venusPipelineSetting.setDeepWrinkleRemoval(intensity)
    }

}
