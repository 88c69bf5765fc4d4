/*
 * Sizes for the GL pass of app/reshape/ApplyEffectHelper.renderToBuffer, which reads the rendered
 * frame back into the image's own buffer.
 */
package util

object SizeUtils {
    /**
     * The render size for an image side: rounded down to an even number, so that it never exceeds
     * the buffer it renders into (1 stays 1).
     */
    fun toRenderSize(size: Long): Int = (if (size > 1) size and 1L.inv() else size).toInt()
}
