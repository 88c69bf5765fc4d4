/*
 * Builds a shimmer setting from a map and converts it to the UIShimmer type, using the shared
 * default whenever the map or its color is missing.
 */
package app.makeup.effect

import android.graphics.Color
import app.makeup.ShimmerDefaults
import com.torletro.youcammakeup.jniproxy.UIShimmer

class ShimmerEffect {

    /////////////////////////////////////////////////////////////////////////////
    //Companion Object
    /////////////////////////////////////////////////////////////////////////////
    companion object ShimmerFactory {

        fun getDefaultShimmer(): UIShimmer {
            return ShimmerDefaults.DEFAULT_SHIMMER
        }

        /**
         * Returns null only for a null map; missing numeric keys become 0 and a missing color
         * leaves color null.
         */
        fun fromMap(map: Map<String, *>?): ShimmerEffect? {
            if (map == null) return null

            val ret = ShimmerEffect()
            ret.color = ArgbColor.parseColor(map["color"] as? Map<String, Any>)
            ret.strength = (map["strength"] ?: 0) as Int
            ret.density = (map["density"] ?: 0) as Int
            ret.granularity = (map["granularity"] ?: 0) as Int

            return ret
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //Properties
    /////////////////////////////////////////////////////////////////////////////
    var color: ArgbColor? = null
    var strength: Int = 0
    var density: Int = 0
    var granularity: Int = 0

    /**
     * Computed once on first access from the fields as they are then, so set color, strength,
     * density and granularity before reading it; a null color yields the default.
     */
    val uiShimmer : UIShimmer by lazy {
        color
            ?.let { UIShimmer(
                Color.argb(it.alpha, it.red, it.green, it.blue),
                strength,
                density,
                granularity
            )}
            ?:ShimmerDefaults.DEFAULT_SHIMMER
    }
}
