/*
 * Stand-in (stubs/) for the native retouch engine's saturation parameter proxy, kept in Java.
 */
package com.torletro.youcammakeup.jniproxy;

public class SaturationSettingParam extends IParamBase {
    int saturation;

    public SaturationSettingParam() {
        super(0L, true);
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }
}
