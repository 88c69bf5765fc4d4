/*
 * Abstract base with no members, grouping elements that are read as points.
 */
package app.drawing

internal abstract class PointElement(map: Map<String, Any>) : MapElement(map)
