/*
 * Holds a lipstick shimmer's color and three integer settings, usually filled by fromMap, and
 * turns them into a UIShimmer once, on the first read of shimmer. When no color is set, that read
 * yields the shared default lipstick shimmer instead.
 */
package app.reshape

import android.graphics.Color
import app.makeup.ShimmerDefaults
import com.torletro.youcammakeup.jniproxy.UIShimmer

/** The shimmer config for a lipstick product.  */
internal class ShimmerConfig {
    var color: ArgbColor? = null
    var strength = 0
    var density = 0
    var granularity = 0

    /** Returns the UIShimmer.  */
    val shimmer: UIShimmer
        get() = shimmerLazy.value

    /**
     * Because of lazy, fields changed after the first read of shimmer no longer affect the
     * returned object.
     */
    private val shimmerLazy: Lazy<UIShimmer> = lazy { buildShimmer() }

    private fun buildShimmer(): UIShimmer {
        val shimmer = color
        return if (shimmer != null) {
            UIShimmer(
                Color.argb(shimmer.alpha, shimmer.red, shimmer.green, shimmer.blue),
                strength,
                density,
                granularity
            )
        } else {
            // Reached whenever color is null, whatever strength, density and granularity hold.
            ShimmerDefaults.DEFAULT_SHIMMER
        }
    }

    /** Creates ShimmerConfig instances from maps.  */
    companion object ShimmerFactory {
        /** Builds the shimmer from the `map`, or returns null when there is no map.  */
        fun fromMap(map: Map<String?, Any?>?): ShimmerConfig? {
            if (map == null) return null
            val config = ShimmerConfig()
            config.color = ArgbColor.parseMap(map["color"] as? Map<String, Any?>)
            // Missing keys become 0; a present value that is not an Int makes the cast throw, so
            // fromMap fails.
            config.strength = (map["strength"] ?: 0) as Int
            config.density = (map["density"] ?: 0) as Int
            config.granularity = (map["granularity"] ?: 0) as Int
            return config
        }

        /** Returns the default lipstick shimmer.  */
        fun getDefaultShimmer(): UIShimmer {
            return ShimmerDefaults.DEFAULT_SHIMMER
        }
    }
}
