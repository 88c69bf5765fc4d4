/*
 * Stand-in for the social SDK (served only as an AAR; its classes are obfuscated, and
 * plugins/ShareUtilsPlugin.kt names them readably): the photo to share (SharePhoto), built by
 * b_2 (Builder) .o (setBitmap) .i (build). It holds the bitmap it was given.
 */
package G3;

import android.graphics.Bitmap;

public final class s_2 {
    private final Bitmap bitmap;

    private s_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static final class b_2 {
        private Bitmap bitmap;

        public b_2 o(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public s_2 i() {
            return new s_2(bitmap);
        }
    }
}
