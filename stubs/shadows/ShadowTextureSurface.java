/*
 * Stand-in for the display side of a SurfaceTexture (a device's compositor), which Robolectric's
 * native graphics mode leaves out: a Surface made from a SurfaceTexture locks a canvas over a
 * bitmap of the texture's default buffer size, and posting it ends the lock. Registered in src/test/resources/robolectric.properties.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;

@Implements(value = Surface.class, isInAndroidSdk = false)
public class ShadowTextureSurface extends ShadowNativeSurface {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long handle = nextHandle.getAndIncrement();
        textures.put(handle, texture);
        return handle;
    }

    @Implementation
    protected static long nativeLockCanvas(long handle, Canvas canvas, Rect dirty) {
        SurfaceTexture texture = textures.get(handle);
        if (texture == null) {
            return 0;
        }
        ShadowTextureBufferSize size = Shadow.extract(texture);
        Bitmap buffer = Bitmap.createBitmap(Math.max(1, size.width), Math.max(1, size.height), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(buffer);
        return handle;
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        // No compositor reads the posted frame: the lock simply ends.
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return textures.containsKey(handle);
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        textures.remove(handle);
    }
}
