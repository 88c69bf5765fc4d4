/*
 * Stand-in for the social SDK (served only as an AAR): a photo share, built by
 * Builder().setPhoto(...).setShareHashtag(...).build(). It holds what it was given.
 */
package G3;

public final class SharePhotoContent {
    private final SharePhoto photo;
    private final ShareHashtag hashtag;

    private SharePhotoContent(SharePhoto photo, ShareHashtag hashtag) {
        this.photo = photo;
        this.hashtag = hashtag;
    }

    public SharePhoto getPhoto() {
        return photo;
    }

    public ShareHashtag getShareHashtag() {
        return hashtag;
    }

    public static final class Builder {
        private SharePhoto photo;
        private ShareHashtag hashtag;

        public Builder setPhoto(SharePhoto photo) {
            this.photo = photo;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photo, hashtag);
        }
    }
}
