/*
 * Rectangle read from the rect entry at construction, with its paint built by the shared
 * PaintDefaults helper.
 */
package app.drawing

import android.graphics.Paint
import android.graphics.Rect

internal class RectFill(map: Map<String, Any>) : PaintElement(map), PaintSource {
    val bounds: Rect = readRect("rect")

    override fun createPaint(): Paint {
        return PaintSource.PaintDefaults.createPaint(this)
    }
}
