/*
 * Stand-in (stubs/) for the native retouch engine's HSL parameter proxy: hue, saturation and
 * luminance vectors with one entry per colour (red, orange, yellow, green, aqua, blue, purple,
 * magenta), eight zeros at first. The getters hand out the held vectors themselves.
 */
package com.torletro.youcammakeup.jniproxy;

public class HslVibSettingParam extends IParamBase {
    UIIntVector hue = new UIIntVector(8L);
    UIIntVector saturation = new UIIntVector(8L);
    UIIntVector luminance = new UIIntVector(8L);

    public HslVibSettingParam() {
        super(0L, true);
    }

    public UIIntVector getHue() {
        return hue;
    }

    public void setHue(UIIntVector hue) {
        this.hue = hue;
    }

    public UIIntVector getSaturation() {
        return saturation;
    }

    public void setSaturation(UIIntVector saturation) {
        this.saturation = saturation;
    }

    public UIIntVector getLuminance() {
        return luminance;
    }

    public void setLuminance(UIIntVector luminance) {
        this.luminance = luminance;
    }
}
