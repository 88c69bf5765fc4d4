/*
 * Converts coordinate lists such as [12, 40] into Android Points.
 */
package app.reshape

import android.graphics.Point

class PointSpec(list: List<Any?>) {
    val point: Point

    init {
        // Missing coordinates default to 0
        val x = (list.getOrElse(0) { 0 } as Number).toInt()
        // Extra elements are ignored and toInt truncates, so [3.7, 2, 9] gives Point(3, 2).
        val y = (list.getOrElse(1) { 0 } as Number).toInt()
        point = Point(x, y)
    }

    companion object {
        fun parseList(list: List<List<Any?>>?): List<PointSpec>? =
            list?.map(::PointSpec)
    }
}
