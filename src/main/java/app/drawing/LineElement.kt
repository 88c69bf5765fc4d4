/*
 * Line segment whose start and end points are read once at construction; its paint comes from the
 * shared PaintDefaults helper.
 */
package app.drawing

import android.graphics.Paint
import android.graphics.Point

internal class LineElement(map: Map<String, Any>) : PaintElement(map), PaintSource {
    val start: Point
    val end: Point

    init {
        this.start = readPoint("start")
        this.end   = readPoint("end")
    }

    override fun createPaint(): Paint {
        return PaintSource.PaintDefaults.createPaint(this)
    }
}
