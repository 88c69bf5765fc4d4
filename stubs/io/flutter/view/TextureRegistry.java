/*
 * Stand-in for Flutter's TextureRegistry (stubs/): each entry is a SurfaceTexture under an id,
 * which the Dart side looks up to see what a plugin drew.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextureRegistry {
    private final Map<Long, SurfaceTextureEntry> entries = new LinkedHashMap<>();
    private long nextId = 1;

    public synchronized SurfaceTextureEntry createSurfaceTexture() {
        SurfaceTextureEntry entry = new SurfaceTextureEntry(nextId++);
        entries.put(entry.id(), entry);
        return entry;
    }

    /**
     * Flutter's TextureRegistry has no lookup by id; here it lets the Dart side find a live entry.
     */
    public synchronized SurfaceTextureEntry get(long id) {
        return entries.get(id);
    }

    public final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture;
        private boolean released;

        SurfaceTextureEntry(long id) {
            this.id = id;
            this.texture = new SurfaceTexture((int) id);
        }

        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        public long id() {
            return id;
        }

        public void release() {
            synchronized (TextureRegistry.this) {
                if (!released) {
                    released = true;
                    texture.release();
                    entries.remove(id);
                }
            }
        }
    }
}
