package com.renvivel.cliofxsdk;

/**
 * A box that pet detection found: its left, top, width and height in the detected image's pixels,
 * and what it holds.
 */
public class BoundingBox {
    public final float x;
    public final float y;
    public final float w;
    public final float h;
    public final String label;

    public BoundingBox(float x, float y, float w, float h, String label) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.label = label;
    }
}
