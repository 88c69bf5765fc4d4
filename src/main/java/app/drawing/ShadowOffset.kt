/*
 * Holds a single point, read from its offset entry at construction.
 */
package app.drawing

import android.graphics.Point

internal class ShadowOffset(map: Map<String, Any>) : PointElement(map) {
    val offset: Point = readPoint("offset")
}
