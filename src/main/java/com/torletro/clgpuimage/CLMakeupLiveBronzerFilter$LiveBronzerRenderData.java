/*
 * Holds bronzer settings for a 3D makeup render pass, including a 256-entry glow lookup table. The
 * constructor passes fixed neutral defaults to the 3D base class. SetBronzerParameters rebuilds
 * the glow table from the strength each time and scales intensity by 0.01, so 75 becomes 0.75.
 */
package com.torletro.clgpuimage;

public class CLMakeupLiveBronzerFilter$LiveBronzerRenderData extends CLMakeupLive3DFilter.Live3DRenderData {
    private int bronzer_texture_id;
    private int color;
    private float intensity;
    private byte[] glow_map = new byte[256];
    private int roi_start_x = 0;
    private int roi_start_y = 0;
    private int texture_height = 0;
    private int texture_width = 0;

    public CLMakeupLiveBronzerFilter$LiveBronzerRenderData() {
        super(null, null, null, new float[]{0.0f, 0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f},
                new float[]{0.0f, 0.0f, 0.0f}, 1.0f, new float[]{1.0f, 1.0f, 1.0f}, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f);
    }

    // Builds the glow lookup table: identity for strength 0, otherwise boosts the upper half and smooths over 21 entries.
    private void UpdateBronzerGlowTable(int strength) {
        if (strength == 0) {
            for (int i = 0; i < 256; i++) {
                this.glow_map[i] = (byte) i;
            }
            return;
        }
        // A char array holds the unsigned 0–255 curve values before they are averaged.
        char[] curve = new char[256];
        for (int i = 0; i < 128; i++) {
            curve[i] = (char) i;
        }
        // For example, strength 50 gives a gain of 1.9, so entry 200 becomes (72.5 × 1.9) + 127.5
        // = 265.25, which is clamped to 255.
        float gain = ((strength * 1.8f) / 100.0f) + 1.0f;
        for (int i = 128; i < 256; i++) {
            curve[i] = (char) Math.round(Math.min(255.0f, ((i - 127.5f) * gain) + 127.5f));
        }
        for (int i = 0; i < 256; i++) {
            int sum = 0;
            // Indices are clamped at the edges, so entries near 0 or 255 repeat the end values to
            // fill the 21-value window.
            for (int j = i - 10; j <= i + 10; j++) {
                sum += curve[Math.min(255, Math.max(0, j))];
            }
            // The cast keeps the low 8 bits, so averages from 128 to 255 are stored as negative
            // Java bytes.
            this.glow_map[i] = (byte) (sum / 21);
        }
    }

    public void SetBronzerParameters(int intensity, int glowStrength, int color, int roi_start_x, int roi_start_y,
            int bronzer_texture_id, int texture_height, int texture_width) {
        UpdateBronzerGlowTable(glowStrength);
        this.intensity = intensity * 0.01f;
        this.color = color;
        this.roi_start_x = roi_start_x;
        this.roi_start_y = roi_start_y;
        this.bronzer_texture_id = bronzer_texture_id;
        this.texture_height = texture_height;
        this.texture_width = texture_width;
    }
}
