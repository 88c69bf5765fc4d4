/*
 * Holds one colour as four separate channel integers. It builds instances from string-keyed maps,
 * where a missing channel becomes 0, and converts each colour once, on first use, into a packed
 * Android ARGB int or a UIColor.
 */
package app.makeup.effect

import android.graphics.Color
import com.torletro.youcammakeup.jniproxy.UIColor

class ArgbColor(val red: Int, val green: Int, val blue: Int, val alpha: Int) {
    companion object {
        fun parseList(list: List<Map<String, Int>>?): List<ArgbColor>? {
            return list?.map {
                ArgbColor(
                    it["red"] ?: 0,
                    it["green"] ?: 0,
                    it["blue"] ?: 0,
                    it["alpha"] ?: 0
                )
            }
        }

        fun parseColor(map: Map<String, Any>?): ArgbColor? {
            return map?.let {
                ArgbColor(
                    (it["red"] ?: 0) as Int,
                    (it["green"] ?: 0) as Int,
                    (it["blue"] ?: 0) as Int,
                    (it["alpha"] ?: 0) as Int
                )
            }
        }
    }

    private val argbLazy: Int by lazy {
        Color.argb(alpha, red, green, blue)
    }

    private val uiColorLazy: UIColor by lazy {
        // Only the red, green and blue levels are set on the UIColor; alpha is not passed.
        UIColor().apply {
            setRLevel(red)
            setGLevel(green)
            setBLevel(blue)
        }
    }

    fun toArgb(): Int {
        return argbLazy
    }

    fun getUiColor(): UIColor {
        return uiColorLazy
    }
}
