/*
 * Holds one effect pack and its intensity behind a lock and turns them into a c_2 effect on
 * demand. setColorTable or setEffectPack stores the pack. currentEffect snapshots both values
 * under the lock, then builds the effect outside it through buildScaledEffect, which calls
 * buildEffect and scales the result. Callers get null when no pack is stored or the intensity is
 * zero.
 */
package effect.pipeline

import base.AppContextHolder
import engine.EffectEngineInit
import com.torletro.clgpuimage.GlFilter as k_2
import com.torletro.clgpuimage.q_2
import com.torletro.clgpuimage.c_2
import com.torletro.clgpuimage.p_2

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

    fun currentEffect(): k_2? {
        // Both values are copied in a single synchronized block, and the build then runs after the
        // lock is released.
        val (currentEffectPack, currentIntensity) = synchronized(lock) {
            Pair(effectPack, intensity)
        }
        if (currentEffectPack == null) return null

        return buildScaledEffect(currentEffectPack, currentIntensity)
    }

    fun buildEffect(pack: AdvanceEffectPack): c_2 {
        EffectEngineInit.initialize()
        return c_2(
            q_2.ADVANCE_POST_EDIT,
            p_2.ADVANCE_DISABLE_SMOOTH,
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

    fun buildScaledEffect(pack: AdvanceEffectPack, intensity: Float): c_2? {
        // Only an intensity that compares equal to zero returns null; any other value, negatives
        // included, builds an effect.
        if (intensity.compareTo(0.0f) == 0) return null
        val effect = buildEffect(pack)
        // The stored intensity is divided by 100 before z receives it, so 75 becomes 0.75.
        effect.z(intensity / 100.0f)
        return effect
    }

    /**
     * Merge similar parameters and pass them at once
     */
    data class AdvanceEffectPack(
        val colorTablePath: String,
        val preOutOfFaceBlend: Array<c_2.b_2>?,
        val isOutOfFaceBlurApplied: Boolean,
        val outOfFaceBlurIntensity: Int,
        val outOfFaceBlend: Array<c_2.b_2>?,
        val postOutOfFaceBlend: Array<c_2.b_2>?,
        val frame: c_2.c_3?,
    )
}
