/*
 * Stand-in for the social SDK (served only as an AAR; its classes are obfuscated, and
 * plugins/ShareUtilsPlugin.kt names them readably): a photo share (SharePhotoContent), built by
 * b_2 (Builder) .o (setPhoto) .m (setShareHashtag) .q (build). It holds what it was given.
 */
package G3;

public final class t_2 {
    private final s_2 photo;
    private final e_2 hashtag;

    private t_2(s_2 photo, e_2 hashtag) {
        this.photo = photo;
        this.hashtag = hashtag;
    }

    public s_2 getPhoto() {
        return photo;
    }

    public e_2 getShareHashtag() {
        return hashtag;
    }

    public static final class b_2 {
        private s_2 photo;
        private e_2 hashtag;

        public b_2 o(s_2 photo) {
            this.photo = photo;
            return this;
        }

        public b_2 m(e_2 hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public t_2 q() {
            return new t_2(photo, hashtag);
        }
    }
}
