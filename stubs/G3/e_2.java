/*
 * Stand-in for the social SDK (served only as an AAR; its classes are obfuscated, and
 * plugins/ShareUtilsPlugin.kt names them readably): the share hashtag (ShareHashtag), built by
 * b_2 (Builder) .e (setHashtag) .b (build). It holds the tag it was given.
 */
package G3;

public final class e_2 {
    private final String hashtag;

    private e_2(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }

    public static final class b_2 {
        private String hashtag;

        public b_2 e(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public e_2 b() {
            return new e_2(hashtag);
        }
    }
}
