/* Stand-in (stubs/) for the GPU image library's smoothing mode; only the one the app uses. */
package com.torletro.clgpuimage;

public enum AdvanceSmoothMode {
    ADVANCE_DISABLE_SMOOTH
}
