/*
 * Lazily creates one shared ModelVenusPhoto with double-checked locking on a volatile field.
 * Creation first calls VenusFactory's newPhotoInstance by reflection and falls back to a plain
 * ModelVenusPhoto on any throwable, logging a warning.
 */
package com.torletro.youcammakeup.core;

import java.lang.reflect.Method;

import com.pf.common.utility.Logger;

public final class VenusPhotoHolder {
    private static volatile ModelVenusPhoto instance;
    private static final Object lock = new Object();

    public static ModelVenusPhoto getInstance() {
        ModelVenusPhoto photo = instance;
        if (photo == null) {
            synchronized(lock) {
                photo = instance;
                if (photo == null) {
                    photo = createPhoto();
                    instance = photo;
                }
            }
        }

        return photo;
    }

    private static ModelVenusPhoto createPhoto() {
        try {
            Method factoryMethod = VenusFactory.class.getDeclaredMethod("newPhotoInstance");
            // The null receiver suits a static method; any failure here, including a wrong return
            // type, lands in the fallback.
            return (ModelVenusPhoto)factoryMethod.invoke(null);
        } catch (Throwable e) {
            Logger.warn("VenusPhotoHolder", "newInstance", e);
            return new ModelVenusPhoto();
        }
    }
}
