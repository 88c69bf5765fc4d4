/*
 * Elements that draw with a paint. PaintDefaults gives each the shared default paint:
 * anti-aliased, in the colour of the element's "color" entry where its map has one.
 */
package app.drawing

import android.graphics.Paint

internal interface PaintSource {
    fun createPaint(): Paint

    object PaintDefaults {
        fun createPaint(source: PaintSource): Paint {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            if (source is MapElement && source.map["color"] is Map<*, *>) {
                paint.color = source.readColor("color")
            }
            return paint
        }
    }
}
