/*
 * Stand-in (stubs/) for the native retouch engine's sharpen parameter proxy, kept in Java (the
 * stand-in engine draws its amount; CUIImageRetouch states how).
 */
package com.torletro.youcammakeup.jniproxy;

public class SharpenSettingParam extends IParamBase {
    int amount;
    float radius;
    int threshold;
    int mode;

    public SharpenSettingParam() {
        super(0L, true);
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
