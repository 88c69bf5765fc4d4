/* Stand-in (stubs/) for the GPU image library's redraw mode; only the one the app uses. */
package com.torletro.clgpuimage;

public enum UpdateMode {
    MANUALLY
}
