/*
 * Stand-in for the social SDK (served only as an AAR): the share dialog. show first checks the
 * share as the SDK does: a photo share needs its photo's bitmap and a video share its video's URI,
 * and anything else is refused, each with IllegalArgumentException. A share it can show becomes
 * the dialog on screen over the activity: shown() gives its content.
 */
package H3;

import android.app.Activity;

import G3.SharePhotoContent;
import G3.ShareVideoContent;

public final class ShareDialog {
    private static volatile Object shown;

    private ShareDialog() {
    }

    public static void show(Activity activity, Object content) {
        if (content instanceof SharePhotoContent) {
            SharePhotoContent photo = (SharePhotoContent) content;
            if (photo.getPhoto() == null || photo.getPhoto().getBitmap() == null) {
                throw new IllegalArgumentException("The photo to share has no bitmap");
            }
        } else if (content instanceof ShareVideoContent) {
            ShareVideoContent video = (ShareVideoContent) content;
            if (video.getVideo() == null || video.getVideo().getLocalUrl() == null) {
                throw new IllegalArgumentException("The video to share has no URI");
            }
        } else {
            throw new IllegalArgumentException("Cannot share " + content);
        }
        if (activity.isFinishing()) {
            throw new IllegalStateException("The activity is finishing");
        }
        shown = content;
    }

    /** The content of the dialog on screen, or null before any share was shown. */
    public static Object shown() {
        return shown;
    }
}
