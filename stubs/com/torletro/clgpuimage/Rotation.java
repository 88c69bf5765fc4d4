/* Stand-in (stubs/) for the GPU image library's image rotation; only the one the app uses. */
package com.torletro.clgpuimage;

public enum Rotation {
    NORMAL
}
