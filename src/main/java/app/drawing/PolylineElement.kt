/*
 * Sequence of points whose paint comes from the shared PaintDefaults helper. Its points are parsed
 * from the map on each access rather than stored.
 */
package app.drawing

import android.graphics.Paint
import android.graphics.Point

internal class PolylineElement(map: Map<String, Any>) : PaintElement(map), PaintSource {
    // The "offset" entry holds a list of point maps.
    val points: List<Point>
        get() {
            // Builds a new list on every read. Entries that are not maps are skipped, and an
            // offset entry that is missing or not a list throws.
            val list = ArrayList<Point>()
            for (element in map["offset"] as List<*>) {
                if (element is Map<*,*>) {
                    list.add(parsePoint(element as Map<String,Any>))
                }
            }
            return list
        }

    override fun createPaint(): Paint {
        return PaintSource.PaintDefaults.createPaint(this)
    }
}
