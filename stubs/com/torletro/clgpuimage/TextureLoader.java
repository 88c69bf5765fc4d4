/*
 * Stand-in (stubs/) for the GPU image library's texture upload. Robolectric's GL keeps no
 * textures, so the texture is kept here: loadTexture answers the texture to draw, the one handed in
 * when there is one (not -1), else a new texture id, and that id holds the uploaded pixel buffer
 * (width x height, 4 bytes a pixel) for as long as its uploader keeps the buffer. The filters draw
 * into that buffer, which is where the chain reads its frame back to (GlFilter).
 */
package com.torletro.clgpuimage;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TextureLoader {
    private static final AtomicInteger nextTexture = new AtomicInteger(1);
    private static final Map<Integer, Texture> textures = new ConcurrentHashMap<>();

    private TextureLoader() {
    }

    public static int loadTexture(Buffer pixels, int width, int height, int textureId) {
        int id = textureId != -1 ? textureId : nextTexture.getAndIncrement();
        textures.values().removeIf(texture -> texture.pixels.get() == null);
        if (pixels instanceof ByteBuffer) {
            textures.put(id, new Texture((ByteBuffer) pixels, width, height));
        }
        return id;
    }

    /** The texture of this id; null when none was uploaded or its buffer is gone. */
    static Texture texture(int textureId) {
        Texture texture = textures.get(textureId);
        return texture == null || texture.pixels.get() == null ? null : texture;
    }

    /** An uploaded texture: its pixel buffer and size. */
    static final class Texture {
        final WeakReference<ByteBuffer> pixels;
        final int width;
        final int height;

        Texture(ByteBuffer pixels, int width, int height) {
            this.pixels = new WeakReference<>(pixels);
            this.width = width;
            this.height = height;
        }
    }
}
