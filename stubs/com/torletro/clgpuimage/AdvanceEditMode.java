/* Stand-in (stubs/) for the GPU image library's colour-table mode; only the one the app uses. */
package com.torletro.clgpuimage;

public enum AdvanceEditMode {
    ADVANCE_POST_EDIT
}
