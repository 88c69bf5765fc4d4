/*
 * Stand-in for the social SDK (served only as an AAR; its classes are obfuscated, and
 * plugins/ShareUtilsPlugin.kt names them readably): a video share (ShareVideoContent), built by
 * b_2 (Builder) .s (setVideo) .m (setShareHashtag) .r (build). It holds what it was given.
 */
package G3;

public final class w_2 {
    private final v_2 video;
    private final e_2 hashtag;

    private w_2(v_2 video, e_2 hashtag) {
        this.video = video;
        this.hashtag = hashtag;
    }

    public v_2 getVideo() {
        return video;
    }

    public e_2 getShareHashtag() {
        return hashtag;
    }

    public static final class b_2 {
        private v_2 video;
        private e_2 hashtag;

        public b_2 s(v_2 video) {
            this.video = video;
            return this;
        }

        public b_2 m(e_2 hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public w_2 r() {
            return new w_2(video, hashtag);
        }
    }
}
