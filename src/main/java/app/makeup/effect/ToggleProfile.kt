/*
 * Reads an optional "enabled" flag from a map, defaulting to false.
 */
package app.makeup.effect

open class ToggleProfile(map: Map<String, *>) {
    val enabled = (map["enabled"] ?: false) as Boolean
}
