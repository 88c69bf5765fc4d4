/*
 * Reads the intensity once from the profile map when a reshape profile is built, and reports it
 * through getIntensity and toString for subclasses' apply.
 */
package app.reshape

import app.makeup.MakeupMode

abstract class ReshapeProfileBase(mode: MakeupMode, map: Map<String, Any?>) : BaseProfile(mode, map) {
    // A missing intensity defaults to 0; a value that is not an Int fails the cast.
    @JvmField
    val intensity: Int = (map["intensity"] ?: 0) as Int

    fun getIntensity(): Int {
        return intensity
    }

    override fun toString(): String {
        return "ReshapeDecodableProfile(intensity: $intensity)"
    }
}
