/*
 * Stand-in (stubs/) for the GPU image library's blend modes of the colour-table filter's blend
 * images (ColorTableFilter.BlendImage), in the order the app lists them.
 */
package com.torletro.clgpuimage;

public enum AdvanceBlendMode {
    ADVANCE_BLEND_NORMAL,
    ADVANCE_BLEND_MULTIPLY,
    ADVANCE_BLEND_LIGHTEN,
    ADVANCE_BLEND_SCREEN,
    ADVANCE_BLEND_OVERLAY
}
