/*
 * Stand-in for the native buffer size of a SurfaceTexture, which Robolectric leaves out: it keeps
 * the size that setDefaultBufferSize was given, for ShadowTextureSurface. Registered in
 * src/test/resources/robolectric.properties.
 */
package shadows;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SurfaceTexture.class)
public class ShadowTextureBufferSize {
    volatile int width;
    volatile int height;

    @Implementation
    protected void nativeSetDefaultBufferSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
