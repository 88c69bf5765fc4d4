/*
 * What RepairPredictor finds in a photo, in the order it builds it: whether the photo is small
 * enough to want super-resolution, blur, motion blur, noise, the lighting severity (0 for none, up
 * to 3 for the darkest) and scratches.
 */
package app.repair

data class DetectedProblems(
    val superResolution: Boolean,
    val blur: Boolean,
    val motionBlur: Boolean,
    val noise: Boolean,
    val lighting: Int,
    val scratch: Boolean,
)
