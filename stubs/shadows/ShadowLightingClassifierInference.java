/*
 * Stand-in for the native part of fxlib's LightingClassifierInference (the lighting model), which
 * can't be had here; a Robolectric shadow, so that the class keeps its native declarations. Its
 * library is not loaded. Rule: initModel gives a new handle for a model of at least one byte (else
 * 0); deallocModel forgets it. runClassifier scores the bitmap's pixels by their luma Y = (299 R +
 * 587 G + 114 B) / 1000: the under-exposure score is the share of pixels with Y < 64 and the
 * over-exposure score the share with Y > 192 ({{under, over}}); a handle that names no model
 * throws IllegalStateException. Registered in src/test/resources/robolectric.properties.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.torletro.clgpuimage.fxlib.LightingClassifierInference", isInAndroidSdk = false)
public class ShadowLightingClassifierInference {
    private static final ModelHandles models = new ModelHandles();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long initModel(ByteBuffer modelData) {
        return models.open(modelData);
    }

    @Implementation
    protected void deallocModel(long handle) {
        models.close(handle);
    }

    @Implementation
    protected float[][] runClassifier(long handle, Bitmap bitmap) {
        models.check(handle, "lighting");
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int under = 0;
        int over = 0;
        for (int color : pixels) {
            int y = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            under += y < 64 ? 1 : 0;
            over += y > 192 ? 1 : 0;
        }
        return new float[][] {{(float) under / pixels.length, (float) over / pixels.length}};
    }
}
