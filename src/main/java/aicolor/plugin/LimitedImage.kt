/*
 * Holds a downscaled bitmap together with the dimensions it was made from, with equality, hashing,
 * toString and destructuring written out by hand in the manner of a data class.
 */
package aicolor.plugin

import android.graphics.Bitmap

typealias EffectImage = LimitedImage

class LimitedImage(val originalWidth: Int,
                   val originalHeight: Int,
                   val resizedImage: Bitmap) {

    /**
     * Original width divided by the bitmap's width; for example, 4000 over 1000 gives 4.0. Height
     * plays no part in it.
     */
    val scaleRatio: Double = originalWidth / resizedImage.width.toDouble()

    operator fun component1(): Int = originalWidth

    operator fun component2(): Int = originalHeight

    operator fun component3(): Bitmap = resizedImage

    /**
     * Both resized getters return the original dimensions, not the bitmap's, and
     * exportAutoToneImage uses them as the target size when scaling back.
     */
    val resizedWidth: Int
        get() = originalWidth

    val resizedHeight: Int
        get() = originalHeight

    val bitmap: Bitmap
        get() = resizedImage

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LimitedImage) return false

        if (originalWidth != other.originalWidth) return false
        if (originalHeight != other.originalHeight) return false
        if (resizedImage != other.resizedImage) return false

        return true
    }

    override fun hashCode(): Int {
        var result = originalWidth.hashCode()
        result = 31 * result + originalHeight.hashCode()
        result = 31 * result + resizedImage.hashCode()
        return result
    }

    override fun toString(): String {
        return "LimitedImage(originalWidth=$originalWidth, originalHeight=$originalHeight, resizedImage=$resizedImage)"
    }


}
