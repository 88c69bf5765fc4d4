/*
 * Stand-in (stubs/) for the GPU image library's texture upload. Robolectric's GL keeps no
 * textures, so nothing is uploaded: loadTexture answers the texture to draw, the one handed in
 * when there is one (not -1), else a new texture id.
 */
package com.torletro.clgpuimage;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class TextureLoader {
    private static final AtomicInteger nextTexture = new AtomicInteger(1);

    private TextureLoader() {
    }

    public static int loadTexture(Buffer pixels, int width, int height, int textureId) {
        return textureId != -1 ? textureId : nextTexture.getAndIncrement();
    }
}
