/*
 * Builds an Android Point from a list's first two ints as x and y, with 0 for any missing entry.
 */
package app.makeup.effect

import android.graphics.Point

class PointData(list: List<Int>) {
    companion object {
        fun parseList(list: List<List<Int>>?): List<PointData>? {
            return list?.map { PointData(it) }
        }
    }

    val point = Point(list.getOrElse(0) { 0 }, list.getOrElse(1) { 0 })
}
