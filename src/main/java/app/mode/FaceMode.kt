/*
 * The face engine's eyebrow mode that app/reshape/EyebrowProfile reads from its map ("mode");
 * value is the number the engine knows it by. Only the mode the app names is here.
 */
package app.mode

enum class FaceMode(val value: Int) {
    EYEBROW_ORIGINAL_MODE(0);

    companion object {
        /** The mode with this value, or null for a value no mode has. */
        fun fromValue(value: Int): FaceMode? = entries.firstOrNull { it.value == value }
    }
}
