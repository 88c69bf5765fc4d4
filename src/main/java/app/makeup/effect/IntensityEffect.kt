/*
 * Reads one integer intensity from the profile map, defaulting to 0.
 */
package app.makeup.effect

class IntensityEffect(map: Map<String, *>) : ToggleProfile(map) {

    val intensity = (map["intensity"] ?: 0) as Int
}
