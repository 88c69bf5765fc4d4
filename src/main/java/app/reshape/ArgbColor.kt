/*
 * Holds one color as four integer channels parsed from maps, then lazily builds and caches both an
 * Android ARGB int and a UIColor from them.
 */
package app.reshape

import android.graphics.Color
import com.torletro.youcammakeup.jniproxy.UIColor

class ArgbColor(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int,
) {
    /**
     * Each value is computed on its first read and reused on every later read.
     */
    private val colorIntLazy = lazy { computeArgb(this) }
    private val uiColorLazy = lazy { toUiColor(this) }

    val colorInt: Int
        get() = colorIntLazy.value

    val uiColor: UIColor
        get() = uiColorLazy.value

    companion object {
        /**
         * A null list gives null; a missing or null channel becomes 0, and any Number is
         * truncated, so 200.9 gives 200.
         */
        fun parseList(list: List<Map<String, Any?>>?): List<ArgbColor>? =
            list?.map { map ->
                ArgbColor(
                    red = ((map["red"] ?: 0) as Number).toInt(),
                    green = ((map["green"] ?: 0) as Number).toInt(),
                    blue = ((map["blue"] ?: 0) as Number).toInt(),
                    alpha = ((map["alpha"] ?: 0) as Number).toInt(),
                )
            }

        fun parseMap(map: Map<String, Any?>?): ArgbColor? =
            map?.let {
                // Unlike parseList, each channel here must be an Int or absent, with absent or
                // null giving 0.
                ArgbColor(
                    red = (map["red"] as Int?) ?: 0,
                    green = (map["green"] as Int?) ?: 0,
                    blue = (map["blue"] as Int?) ?: 0,
                    alpha = (map["alpha"] as Int?) ?: 0,
                )
            }

        private fun computeArgb(argb: ArgbColor): Int =
            Color.argb(argb.alpha, argb.red, argb.green, argb.blue)

        /**
         * Only red, green and blue are copied into the UIColor.
         */
        private fun toUiColor(argb: ArgbColor): UIColor =
            UIColor().apply {
                setRLevel(argb.red)
                setGLevel(argb.green)
                setBLevel(argb.blue)
            }
    }
}
