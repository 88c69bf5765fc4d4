/*
 * Rectangle read from the rect entry when constructed; its paint is left to the shared
 * PaintDefaults helper.
 */
package app.drawing

import android.graphics.Paint
import android.graphics.Rect

internal class RectStroke(map: Map<String, Any>) : PaintElement(map), PaintSource {
    val bounds: Rect = readRect("rect")

    override fun createPaint(): Paint {
        return PaintSource.PaintDefaults.createPaint(this)
    }
}
