/*
 * Holds one point from the offset entry, read when the object is constructed.
 */
package app.drawing

import android.graphics.Point

internal class BorderOffset(map: Map<String, Any>) : PointElement(map) {
    val offset: Point = readPoint("offset")
}
