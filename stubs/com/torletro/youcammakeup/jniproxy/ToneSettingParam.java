/*
 * Stand-in (stubs/) for the native retouch engine's tone parameter proxy: exposure, brightness,
 * contrast, highlights, shadows, light and dark, kept in Java. parse reads a recipe of
 * "name=value" pairs split by ';' (as CUIImageRetouch.getResult writes it); other names are skipped.
 */
package com.torletro.youcammakeup.jniproxy;

public class ToneSettingParam extends IParamBase {
    float exposure;
    int brightness;
    int contrast;
    int highlights;
    int shadows;
    int light;
    int dark;

    public ToneSettingParam() {
        super(0L, true);
    }

    public float getExposure() {
        return exposure;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public int getHighlights() {
        return highlights;
    }

    public int getShadows() {
        return shadows;
    }

    public int getLight() {
        return light;
    }

    public int getDark() {
        return dark;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public void setHighlight(int highlights) {
        this.highlights = highlights;
    }

    public void setShadow(int shadows) {
        this.shadows = shadows;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public void setDark(int dark) {
        this.dark = dark;
    }

    public void copyFrom(ToneSettingParam other) {
        exposure = other.exposure;
        brightness = other.brightness;
        contrast = other.contrast;
        highlights = other.highlights;
        shadows = other.shadows;
        light = other.light;
        dark = other.dark;
    }

    public void parse(String recipe) {
        for (String pair : recipe.split(";")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length < 2) {
                continue;
            }
            float value = Float.parseFloat(nameValue[1].trim());
            switch (nameValue[0].trim()) {
                case "exposure": exposure = value; break;
                case "brightness": brightness = Math.round(value); break;
                case "contrast": contrast = Math.round(value); break;
                case "highlights": highlights = Math.round(value); break;
                case "shadows": shadows = Math.round(value); break;
                case "light": light = Math.round(value); break;
                case "dark": dark = Math.round(value); break;
                default: break;
            }
        }
    }
}
