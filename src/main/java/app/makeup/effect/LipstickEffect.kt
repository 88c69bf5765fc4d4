/*
 * Converts a lipstick profile map into values for the live lipstick filter, mapping a numeric type
 * to a blend mode and falling back to a default shimmer.
 */
package app.makeup.effect

import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter
import com.torletro.youcammakeup.jniproxy.UIShimmer

class LipstickEffect(map: Map<String, *>) : ToggleProfile(map) {


    /////////////////////////////////////////////////////////////////////////////
    //Properties
    /////////////////////////////////////////////////////////////////////////////
    val intensity: Int = (map["intensity"] ?: 0) as Int
    /**
     * The "type" key chooses the mode; a missing key gives 0, which maps to THICK.
     */
    val blendMode: CLMakeupLiveLipStickFilter.BlendMode = toBlendMode((map["type"] ?: 0) as Int)
    val glossLevel: Int = (map["glossLevel"] ?: 0) as Int
    val colors: List<ArgbColor>? = ArgbColor.parseList(map["colors"] as? List<Map<String, Int>>)
    /**
     * Falls back to the default when there is no shimmer map; fromMap's uiShimmer does the same
     * when parseColor yields no color.
     */
    val shimmer: UIShimmer =
        ShimmerEffect.fromMap(map["shimmer"] as? Map<String, *>)?.uiShimmer
            ?:ShimmerEffect.getDefaultShimmer()

    /////////////////////////////////////////////////////////////////////////////
    //Private Methods
    /////////////////////////////////////////////////////////////////////////////

    private fun toBlendMode(i: Int) : CLMakeupLiveLipStickFilter.BlendMode {
        val validModes = arrayOf(
            CLMakeupLiveLipStickFilter.BlendMode.THICK, // default mode
            CLMakeupLiveLipStickFilter.BlendMode.BRIGHT,
            CLMakeupLiveLipStickFilter.BlendMode.GLOSS,
            CLMakeupLiveLipStickFilter.BlendMode.HIGH_GLOSS,
            CLMakeupLiveLipStickFilter.BlendMode.WET_PEARLIZED,
            CLMakeupLiveLipStickFilter.BlendMode.METALLIC,
            CLMakeupLiveLipStickFilter.BlendMode.HOLOGRAPHIC

        )
        // Indexes the table above: type 2 gives GLOSS, while 7 or -1 is out of range and gives
        // THICK.
        return validModes.getOrNull(i) ?: CLMakeupLiveLipStickFilter.BlendMode.THICK
    }
}
