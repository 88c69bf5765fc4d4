/*
 * Texture coordinates for aicolor/plugin/FilterRenderer's quad, whose vertices run top-left,
 * top-right, bottom-left, bottom-right. An image is uploaded top row first, so its top row sits
 * at t = 0.
 */
package coords;

import com.torletro.clgpuimage.Rotation;

public final class TextureRotationUtil {
    public static final float[] TEXTURE_NO_ROTATION = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private TextureRotationUtil() {
    }

    /** The coordinates for the rotation (NORMAL is the only one), mirrored by the flips. */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = TEXTURE_NO_ROTATION.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1f - coords[i + 1];
            }
        }
        return coords;
    }
}
