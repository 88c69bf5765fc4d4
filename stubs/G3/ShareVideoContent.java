/*
 * Stand-in for the social SDK (served only as an AAR): a video share, built by
 * Builder().setVideo(...).setShareHashtag(...).build(). It holds what it was given.
 */
package G3;

public final class ShareVideoContent {
    private final ShareVideo video;
    private final ShareHashtag hashtag;

    private ShareVideoContent(ShareVideo video, ShareHashtag hashtag) {
        this.video = video;
        this.hashtag = hashtag;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public ShareHashtag getShareHashtag() {
        return hashtag;
    }

    public static final class Builder {
        private ShareVideo video;
        private ShareHashtag hashtag;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video, hashtag);
        }
    }
}
