/*
 * Drives the share channel with images and videos for several platform names. For Facebook the
 * content goes to a share dialog, which the test polls until content of the expected kind appears.
 * Instagram, TikTok and Line start an intent whose stream is a file-provider URI for a file in the
 * app's cache. The refusals are checked too: an unknown platform answers not implemented, an
 * undecodable photo raises a toast, and a file outside the provider's folders starts nothing.
 */
package app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import G3.SharePhotoContent;
import G3.ShareVideoContent;
import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    private static final String CHANNEL = "plugins.yce/share_utils";

    /**
     * Builds the argument map that every share call takes; the hashtag is checked later on the
     * dialog's content.
     */
    private static Map<String, Object> share(String platform, File file) {
        Map<String, Object> args = new HashMap<>();
        args.put("platformName", platform);
        args.put("sharedUrl", file.getPath());
        args.put("shareHashtag", "#photo");
        return args;
    }

    /**
     * Files go into the app's cache directory, which is the folder that the provider URI's "cache"
     * segment resolves to in started().
     */
    private static File cacheFile(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null bitmap writes a fixed 8-byte header instead of an image. The file then serves
            // as the video clip, or, when it is named .jpg, as a photo that cannot be decoded.
            if (bitmap != null) {
                // JPEG at quality 90; the 4-pixel width is read back later from the decoded photo.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
        }
        return file;
    }

    /** The share intent the app started last; its stream is a provider URI that opens the file. */
    private static Intent started(Dart dart, File file, String type) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        // When nothing was started it gives null, which the last test relies on.
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        // A share may come wrapped in a chooser; in that case the inner intent under EXTRA_INTENT
        // is checked, so both forms pass.
        Intent share = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        assertEquals(type, share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The expected URI is the provider authority, then "cache", then the file name. Reading it
        // through the resolver proves that the provider maps the URI back to the very same bytes.
        assertEquals("content://com.renvivel.yce.pffileprovider/cache/" + file.getName(), uri.toString());
        try (InputStream in = dart.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        return share;
    }

    @Test
    public void sharesAnImageThroughTheSocialSdkAndToInstagramAndTikTok() throws Exception {
        Dart dart = Dart.start();
        File file = cacheFile("photo.jpg", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        // Each share answers once it is handed on.
        assertEquals(DartMessenger.Reply.SUCCESS, dart.messenger.invoke(CHANNEL, "showShareImageActivity", share("Facebook", file)).kind());
        // The dialog is shown asynchronously, so the test polls until the shown content is photo
        // content or the timeout ends.
        assertTrue(Dart.await(() -> H3.ShareDialog.shown() instanceof SharePhotoContent, Dart.TIMEOUT_MS));
        SharePhotoContent content = (SharePhotoContent) H3.ShareDialog.shown();
        // Width 4 matches the 4 x 3 bitmap written to the file, which shows the photo was decoded
        // from it.
        assertEquals(4, content.getPhoto().getBitmap().getWidth());
        assertEquals("#photo", content.getShareHashtag().getHashtag());

        assertEquals(DartMessenger.Reply.SUCCESS, dart.messenger.invoke(CHANNEL, "showShareImageActivity", share("Instagram", file)).kind());
        assertEquals("com.instagram.share.ADD_TO_FEED", started(dart, file, "image/*").getAction());

        // The TikTok reply is not checked here, only the package of the intent it started.
        dart.messenger.invoke(CHANNEL, "showShareImageActivity", share("TikTok", file));
        assertEquals("com.ss.android.ugc.trill", started(dart, file, "image/*").getPackage());
    }

    @Test
    public void sharesAVideoThroughTheSocialSdkAndToLine() throws Exception {
        Dart dart = Dart.start();
        File file = cacheFile("clip.mp4", null);
        assertEquals(DartMessenger.Reply.SUCCESS, dart.messenger.invoke(CHANNEL, "showShareVideoActivity", share("Facebook", file)).kind());
        assertTrue(Dart.await(() -> H3.ShareDialog.shown() instanceof ShareVideoContent, Dart.TIMEOUT_MS));
        ShareVideoContent content = (ShareVideoContent) H3.ShareDialog.shown();
        // The video reaches the dialog as a URI with the "media" authority rather than as the
        // cache file's path.
        assertEquals("media", content.getVideo().getLocalUrl().getAuthority());
        assertEquals("#photo", content.getShareHashtag().getHashtag());

        assertEquals(DartMessenger.Reply.SUCCESS, dart.messenger.invoke(CHANNEL, "showShareVideoActivity", share("Line", file)).kind());
        assertEquals("jp.naver.line.android", started(dart, file, "video/*").getPackage());
    }

    @Test
    public void refusesUnknownPlatformsUndecodablePhotosAndFilesOutsideTheProvidersFolders() throws Exception {
        Dart dart = Dart.start();
        File file = cacheFile("broken.jpg", null);
        // An unknown platform name answers NOT_IMPLEMENTED rather than a success or an error code.
        DartMessenger.Reply reply = dart.call(CHANNEL, "showShareImageActivity", share("Unknown", file));
        assertEquals(DartMessenger.Reply.NOT_IMPLEMENTED, reply.kind());

        // broken.jpg holds no image, so the Facebook path cannot decode it and shows a toast; the
        // test waits for any toast text at all.
        dart.messenger.invoke(CHANNEL, "showShareImageActivity", share("Facebook", file));
        assertTrue(Dart.await(() -> ShadowToast.getTextOfLatestToast() != null, Dart.TIMEOUT_MS));

        // createTempFile puts the file in the JVM's temp directory, outside the cache folder that
        // the provider serves.
        File outside = File.createTempFile("photo", ".jpg");
        dart.messenger.invoke(CHANNEL, "showShareImageActivity", share("TikTok", outside));
        // Awaiting a condition that is never true simply waits 100 ms, which gives the
        // asynchronous share time to start an activity if it were going to.
        Dart.await(() -> false, 100);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }
}
