/*
 * Decodes drawing values stored in string-keyed maps into Android Point, Rect and color ints.
 * Implementers supply the backing map and parsePoint, and the MapParsers helpers do the key
 * lookups and casts. A missing key or a value of another type therefore ends in an exception, not
 * a default.
 */
package app.drawing

import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect

internal interface MapParser {
    val map: Map<String, Any>

    fun parsePoint(map: Map<String, Any>): Point
    object MapParsers {
        fun parsePoint(parser: MapParser, map: Map<String, Any>): Point {
            val x = map["x"] as Int
            val y = map["y"] as Int
            return Point(x, y)
        }

        fun parseColor(parser: MapParser, key: String): Int {
            val colorMap = parser.map["color"] as Map<*,*>
            val r = colorMap["r"] as Int
            val g = colorMap["g"] as Int
            val b = colorMap["b"] as Int
            val a = colorMap["a"] as Int
            // Color.argb takes alpha first, so the map's a entry goes in front of r, g and b.
            return Color.argb(a, r, g, b)
        }

        fun parseNestedPoint(parser: MapParser, key: String): Point {
            val pointMap = parser.map[key] as Map<String, Any>
            // Goes back through the parser's own parsePoint, so an implementer's override decides
            // how the nested map becomes a point.
            return parser.parsePoint(pointMap)
        }

        fun parseRect(parser: MapParser, key: String): Rect {
            val rectMap = parser.map[key] as Map<*,*>
            val left = rectMap["left"] as Int
            val top = rectMap["top"] as Int
            val width = rectMap["width"] as Int
            val height = rectMap["height"] as Int
            // Width and height become the right and bottom edges: left 10 with width 30 gives
            // right 40.
            return Rect(left, top, left + width, top + height)
        }
    }
}
