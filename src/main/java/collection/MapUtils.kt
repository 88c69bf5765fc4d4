/*
 * Map helpers that app/reshape/ApplyEffectHelper calls, over Kotlin's own maps.
 */
package collection

object MapUtils {
    /** The value under key, or null when the map has none. */
    fun getValue(map: Map<*, *>, key: Any?): Any? = map[key]

    fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()

    fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)
}
