/*
 * Stand-in for the native part of fxlib's VideoClassifierInference (the video frame model), which
 * can't be had here; a Robolectric shadow registered in src/test/resources/robolectric.properties,
 * so that the class keeps its native declarations. Its library is not loaded. Rule: initModel
 * gives a new handle for a model of at least one byte (else 0); deallocModel forgets it.
 * runClassifier scores the bitmap's pixels by the noise and lighting rules of ImageModelRules, as
 * {{noise, lighting}}; a handle that names no model throws IllegalStateException.
 */
package shadows;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.torletro.clgpuimage.fxlib.VideoClassifierInference", isInAndroidSdk = false)
public class ShadowVideoClassifierInference {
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
        models.check(handle, "video");
        ImageModelRules rules = ImageModelRules.of(bitmap);
        return new float[][] {{rules.noise(), rules.lighting()}};
    }
}
