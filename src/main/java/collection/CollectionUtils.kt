/*
 * List helpers that app/reshape/ApplyEffectHelper calls.
 */
package collection

object CollectionUtils {
    /** The first element: the width of a [width, height] size. Throws on an empty list. */
    fun elementOf(list: List<*>): Any? = list.first()
}
