/*
 * Stand-in (stubs/) for the native retouch engine's region parameter proxy; a new one is the whole
 * image, the only region the callers use.
 */
package com.torletro.youcammakeup.jniproxy;

public class ROIParam extends IParamBase {
    public ROIParam() {
        super(0L, true);
    }
}
