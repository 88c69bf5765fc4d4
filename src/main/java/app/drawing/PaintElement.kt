/*
 * Abstract base with no members of its own; the subclasses shown also implement PaintSource.
 */
package app.drawing

internal abstract class PaintElement(map: Map<String, Any>) : MapElement(map)
