/* Makes the photo engine that VenusPhotoHolder keeps (looked up by name, newPhotoInstance). */
package com.torletro.youcammakeup.core;

final class VenusFactory {
    private VenusFactory() {
    }

    static ModelVenusPhoto newPhotoInstance() {
        return new ModelVenusPhoto();
    }
}
