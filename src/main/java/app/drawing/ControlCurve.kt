/*
 * Curve step read from its map at construction. Kind, target and first control point are always
 * read, so missing entries fail when the object is built.
 */
package app.drawing

import android.graphics.Point

internal class ControlCurve(map: Map<String, Any>) : PointElement(map) {
    val kind: Int
    val target: Point
    val control1: Point
    val control2: Point?
    
    init {
        this.kind    = map["kind"] as Int
        this.target  = readPoint("target")
        this.control1 = readPoint("c1")
        // Only kind 3 carries a second control point
        this.control2 = if (kind == 3) {
            readPoint("c2")
        } else {
            null
        }
    }
}
