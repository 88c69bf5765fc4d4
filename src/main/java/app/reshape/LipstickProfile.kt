/*
 * Reads a lipstick product's settings from a map once, at construction, and on each apply passes
 * them to q0 together with the face's flag and fixed specular and glossiness values. The shimmer
 * is resolved up front, falling back to the shared default when the map has none.
 */
package app.reshape

import android.content.Context
import app.face.FaceData
import app.makeup.MakeupMode
import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter.BlendMode
import com.torletro.youcammakeup.jniproxy.UIShimmer
import com.torletro.youcammakeup.jniproxy.UIVenusPipelineSettings

/** Profile for a lipstick product effect.  */
internal class LipstickProfile(mode: MakeupMode, map: Map<String, Any?>) :
    BaseProfile(mode, map) {
    /** Returns the intensity.  */
    val intensity: Int

    /** Gets the lipstick blend mode.  */
    private val blendMode: BlendMode

    /** Returns the gloss level.  */
    val glossLevel: Int

    /** Returns the colors of the Lipstick.  */
    val colors: List<ArgbColor>?

    /** Gets the shimmer.  */
    val shimmer: UIShimmer

    init {
        // Missing keys default to 0; a present value that is not an Int makes the cast throw, so
        // construction fails.
        intensity = (map["intensity"] ?: 0) as Int
        // The type picks the blend mode by index: 2 gives GLOSS, while 9 or -1 gives THICK.
        blendMode = blendModeFor((map["type"] ?: 0) as Int)
        glossLevel = (map["glossLevel"] ?: 0) as Int
        colors = ArgbColor.parseList(map["colors"] as? List<Map<String, Any?>>)
        val configMap = map["shimmer"] as? Map<String?, Any?>
        val config = ShimmerConfig.ShimmerFactory.fromMap(configMap)
        // Without a shimmer map, fromMap returns null and the shared default lipstick shimmer is
        // used.
        shimmer = if (config != null) config.shimmer else ShimmerConfig.ShimmerFactory.getDefaultShimmer()
    }

    override fun apply(
        context: Context, faceData: FaceData, venusPipelineSetting: UIVenusPipelineSettings
    ) {
        val blendModei: Int = blendMode.ordinal
        // Only the first color is sent; a null or empty colors list makes this line throw.
        val colori: Int = colors!![0].colorInt
        // Specular and glossiness are the same for every product; only glossLevel varies.
        val specular = 100
        val glossiness = 50
        venusPipelineSetting.q0(
            intensity,
            faceData.faceInfo().flag(),
            blendModei,
            colori,
            specular,
            glossiness,
            glossLevel,
            shimmer
        )
    }

    fun blendModeFor(i: Int): BlendMode {
        // Types outside the list fall back to THICK.
        return listOf(
            BlendMode.THICK,
            BlendMode.BRIGHT,
            BlendMode.GLOSS,
            BlendMode.HIGH_GLOSS,
            BlendMode.WET_PEARLIZED,
            BlendMode.METALLIC,
            BlendMode.HOLOGRAPHIC
        ).getOrNull(i) ?: BlendMode.THICK
    }
}
