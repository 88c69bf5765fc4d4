/*
 * Base for drawing elements built from one map. It implements parsePoint with the shared helper
 * and offers read methods that look up a key in its own map.
 */
package app.drawing

import android.graphics.Point
import android.graphics.Rect

internal abstract class MapElement(override val map: Map<String, Any>): app.drawing.MapParser {
    override fun parsePoint(map: Map<String, Any>): Point {
        return MapParser.MapParsers.parsePoint(this, map);
    }

    fun readColor(key: String): Int {
        return MapParser.MapParsers.parseColor(this, key)
    }

    fun readPoint(key: String): Point {
        return MapParser.MapParsers.parseNestedPoint(this, key)
    }

    fun readRect(key: String): Rect {
        return MapParser.MapParsers.parseRect(this, key)
    }
}
