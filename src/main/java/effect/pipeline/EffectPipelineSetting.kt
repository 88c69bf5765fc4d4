/*
 * Holds one effect pack and its intensity behind a lock and turns them into a ColorTableFilter effect on
 * demand. setColorTable or setEffectPack stores the pack. currentEffect snapshots both values
 * under the lock, then builds the effect outside it through buildScaledEffect, which calls
 * buildEffect and scales the result. Callers get null when no pack is stored or the intensity is
 * zero.
 */
package effect.pipeline

import base.AppContextHolder
import engine.EffectEngineInit
import com.torletro.clgpuimage.GlFilter
import com.torletro.clgpuimage.AdvanceEditMode
import com.torletro.clgpuimage.ColorTableFilter
import com.torletro.clgpuimage.AdvanceSmoothMode

/**
 * Connect with effects
 *
 * Store effect data, build it to apply JNI
 */
class EffectPipelineSetting {
    private val tag = "EffectPipelineSetting"

    private var effectPack: AdvanceEffectPack? = null
    private var intensity: Float = 0f

    /**
     * Guards effectPack and intensity together, so a reader never pairs one call's pack with
     * another call's intensity.
     */
    private val lock = Object()

    fun setColorTable(colorTablePath: String, intensity: Float) {
        val pack = AdvanceEffectPack(
            colorTablePath = colorTablePath,
            preOutOfFaceBlend = null,
            isOutOfFaceBlurApplied = false,
            outOfFaceBlurIntensity = 0,
            outOfFaceBlend = null,
            postOutOfFaceBlend = null,
            frame = null,
        )
        setEffectPack(pack, intensity)
    }

    fun setEffectPack(pack: AdvanceEffectPack, intensity: Float) {
        synchronized(lock) {
            effectPack = pack
            this.intensity = intensity
        }
    }

    fun currentEffect(): GlFilter? {
        // Both values are copied in a single synchronized block, and the build then runs after the
        // lock is released.
        val (currentEffectPack, currentIntensity) = synchronized(lock) {
            Pair(effectPack, intensity)
        }
        if (currentEffectPack == null) return null

        return buildScaledEffect(currentEffectPack, currentIntensity)
    }

    fun buildEffect(pack: AdvanceEffectPack): ColorTableFilter {
        EffectEngineInit.initialize()
        return ColorTableFilter(
            AdvanceEditMode.ADVANCE_POST_EDIT,
            AdvanceSmoothMode.ADVANCE_DISABLE_SMOOTH,
            pack.colorTablePath,
            pack.preOutOfFaceBlend,
            pack.isOutOfFaceBlurApplied,
            pack.outOfFaceBlurIntensity,
            pack.outOfFaceBlend,
            pack.postOutOfFaceBlend,
            pack.frame,
            AppContextHolder.getContext().assets,
            false,
            0,
            true,
        )
    }

    fun buildScaledEffect(pack: AdvanceEffectPack, intensity: Float): ColorTableFilter? {
        // Only an intensity that compares equal to zero returns null; any other value, negatives
        // included, builds an effect.
        if (intensity.compareTo(0.0f) == 0) return null
        val effect = buildEffect(pack)
        // The stored intensity is divided by 100 before setStrength receives it, so 75 becomes 0.75.
        effect.setStrength(intensity / 100.0f)
        return effect
    }

    /**
     * Merge similar parameters and pass them at once
     */
    data class AdvanceEffectPack(
        val colorTablePath: String,
        val preOutOfFaceBlend: Array<ColorTableFilter.BlendImage>?,
        val isOutOfFaceBlurApplied: Boolean,
        val outOfFaceBlurIntensity: Int,
        val outOfFaceBlend: Array<ColorTableFilter.BlendImage>?,
        val postOutOfFaceBlend: Array<ColorTableFilter.BlendImage>?,
        val frame: ColorTableFilter.Frame?,
    )
}
