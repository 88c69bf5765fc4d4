/*
 * Stand-in (stubs/) for the GPU image library's lipstick filter: only its blend modes, whose
 * order matters, as app/reshape/LipstickProfile hands the ordinal to the face engine.
 */
package com.torletro.clgpuimage;

public class CLMakeupLiveLipStickFilter {
    public enum BlendMode {
        THICK, BRIGHT, GLOSS, HIGH_GLOSS, WET_PEARLIZED, METALLIC, HOLOGRAPHIC
    }
}
