/*
 * Base for profiles that carry a makeup mode and an enabled flag and write themselves into
 * pipeline settings.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

abstract class BaseProfile(
    val mode: MakeupMode,
    map: Map<String, Any?>,
) {
    /**
     * An absent or null key gives false; a non-Boolean value throws.
     */
    var isEnabled: Boolean = map["enabled"] as Boolean? ?: false

    abstract fun apply(context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings)
}
