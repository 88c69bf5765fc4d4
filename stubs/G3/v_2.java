/*
 * Stand-in for the social SDK (served only as an AAR; its classes are obfuscated, and
 * plugins/ShareUtilsPlugin.kt names them readably): the video to share (ShareVideo), built by
 * b_2 (Builder) .i (setLocalUrl) .f (build). It holds the URI it was given.
 */
package G3;

import android.net.Uri;

public final class v_2 {
    private final Uri localUrl;

    private v_2(Uri localUrl) {
        this.localUrl = localUrl;
    }

    public Uri getLocalUrl() {
        return localUrl;
    }

    public static final class b_2 {
        private Uri localUrl;

        public b_2 i(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public v_2 f() {
            return new v_2(localUrl);
        }
    }
}
