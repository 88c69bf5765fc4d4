/*
 * Keeps one lazily built photo engine in a static field. The first getInstance creates it, loads
 * internal, emulation and face-lift models in that order, and blocks until they are ready.
 * releaseInstance frees the native engine, so the next call builds and loads a new one.
 */
package app.venus;

import androidx.annotation.Nullable;

import com.torletro.youcammakeup.jniproxy.CUIVenusPhoto;

/**
 * Holds an {@link BaseVenusPhoto} for its lifecycle.
 */
public abstract class VenusPhotoHolder {
    @Nullable
    public static BaseVenusPhoto instance;

    public static BaseVenusPhoto getInstance() {
        BaseVenusPhoto instance = VenusPhotoHolder.instance;
        if (instance == null) {
            instance = VenusPhotoHolder.instance = createInstance();
            instance.loadInternalModels(true);
            instance.loadEmulationModels();
            instance.loadFaceLiftModels(null);
            instance.waitForModels();
        }
        return instance;
    }

    public static BaseVenusPhoto createInstance() {
        return new DefaultVenusPhoto();
    }

    public static void releaseInstance() {
        CUIVenusPhoto instance = VenusPhotoHolder.instance;
        if (instance != null) {
            instance.release();
            VenusPhotoHolder.instance = null;
        }
    }
}
