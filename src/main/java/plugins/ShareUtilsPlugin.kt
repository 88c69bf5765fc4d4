package plugins

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.widget.Toast
import com.renvivel.yce.R
import G3.ShareHashtag
import G3.SharePhoto
import G3.SharePhotoContent
import H3.ShareDialog
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import base.AppContextHolder as AppContext
import com.pf.common.utility.Logger
import com.pf.common.utility.UriUtils

/**
 * Holds the activity, context and channel; each starts null and is filled in by its attach
 * callback.
 */
class ShareUtilsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var activity: FlutterActivity? = null
    private var context: Context? = null
    private var channel: MethodChannel? = null

    // Supported platforms:
    // Facebook
    // FacebookStory
    // Instagram
    // InstagramStory
    // Line
    // TikTok
    private val instagramStoryAction = "com.instagram.share.ADD_TO_STORY"
    private val instagramFeedAction = "com.instagram.share.ADD_TO_FEED"
    private val facebookStoryAction = "com.facebook.stories.ADD_TO_STORY"
    private val tikTokPackage = "com.ss.android.ugc.trill"
    private val linePackage = "jp.naver.line.android"

    /**
     * Does nothing unless both a path and an attached activity exist. The file is first handed to
     * the media scanner, and the photo content and dialog are built only in the scanner's
     * completion callback. So the share happens asynchronously, after onMethodCall has already
     * replied.
     */
    private fun shareFacebookPhoto(sharedUrl: String?, shareHashtag: String?) {
        val shareFile = sharedUrl?.let { File(it) }
        if (shareFile != null && activity != null) {
            MediaScannerConnection.scanFile(
                context,
                arrayOf(shareFile.absolutePath),
                null
            ) { _, uri ->
                val image =
                    BitmapFactory.decodeFile(shareFile.absolutePath)

                val photo = SharePhoto.Builder()
                    .setBitmap(image)
                    .build()
                // The hashtag is passed on unchanged, including null when the Dart side sends
                // none.
                val content = SharePhotoContent.Builder()
                    .setPhoto(photo)
                    .setShareHashtag(
                        ShareHashtag.Builder()
                            .setHashtag(shareHashtag)
                            .build()
                    )
                    .build()
                try {
                    // The activity was checked before the scan, but the callback reads the field
                    // again when it runs.
                    ShareDialog.show(activity!!, content)
                } catch (e: Throwable) {
                    // Catch facebook sdk throws exception while error occurs
                    val fileProviderName =
                        AppContext.getApplicationContext()
                            .getString(R.string.facebook_provider_authorities)
                    // Picks the message by the provider authority resource: when it contains this
                    // marker, a fixed beta message replaces the exception text; the match is
                    // case-sensitive because ignoreCase is false.
                    if (fileProviderName.contains("FacebookContentProviderYCEBETA", false)) {
                        Toast.makeText(
                            AppContext.getApplicationContext(),
                            "Unsupported operation in beta build",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            AppContext.getApplicationContext(),
                            e.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * The story, feed and TikTok targets start their intent directly; only Line goes through a
     * chooser.
     */
    private fun shareFacebookStory(sharedUrl: String?) {
        launchShareIntent(
            Intent(facebookStoryAction),
            sharedUrl
        )
    }

    private fun shareInstagramFeed(sharedUrl: String?) {
        launchShareIntent(
            Intent(instagramFeedAction),
            sharedUrl
        )
    }

    private fun shareInstagramStory(sharedUrl: String?) {
        launchShareIntent(
            Intent(instagramStoryAction),
            sharedUrl
        )
    }

    private fun shareLine(sharedUrl: String?) {
        launchShareIntent(
            Intent(Intent.ACTION_SEND).apply {
                // Limits the send intent that the chooser wraps to the Line package.
                setPackage(linePackage)
            },
            sharedUrl,
            true
        )
    }

    private fun shareTikTok(sharedUrl: String?) {
        launchShareIntent(
            Intent(tikTokPackage).apply {
                // Setting action here replaces the string given to the constructor, so the intent
                // is ACTION_SEND.
                action = Intent.ACTION_SEND
            },
            sharedUrl
        )
    }

    /**
     * launchShareIntent will launch a intent to share activity
     */
    private fun launchShareIntent(intent: Intent, path: String?, isChooser: Boolean = false) {
        // Any exception here, including one from URI conversion or startActivity, is caught and
        // only logged, so the Flutter caller still receives success.
        try {
            // A null path hands null to Uri.fromFile, which throws, so that case ends in the catch
            // block below.
            val originalUri = Uri.fromFile(if (path != null) File(path) else null)
            val uri: Uri = UriUtils.toContentUri(originalUri)
            val shareIntent: Intent = intent.apply {
                // Assigning flags replaces any flags already on the intent; NEW_TASK is needed
                // because startActivity runs on the application context, not an activity.
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                setDataAndType(uri, "image/*")
            }
            // The same URI goes both in the data field and in EXTRA_STREAM.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            UriUtils.grantAccess(
                shareIntent,
                uri,
                true
            )
            if (isChooser) {
                val chooserIntent =
                    Intent.createChooser(shareIntent, null)
                // The chooser is a separate intent, so the share intent's flags are copied onto
                // it; without NEW_TASK the application context could not start it.
                chooserIntent.addFlags(shareIntent.flags)
                // context is null after engine detach, and then nothing is started.
                context?.startActivity(chooserIntent)
            } else {
                context?.startActivity(shareIntent)
            }
        } catch (e: Exception) {
            Logger.f("ShareUtilsPlugin", e.toString())
        }
    }

    /**
     * Supported platforms reply null once the share is handed on (a failure in it is only logged);
     * an unknown method or platform replies notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "showShareActivity") {
            // sharedUrl and shareHashtag may be null and are passed on as they are.
            val platformName = call.argument<String>("platformName") ?: false
            val sharedUrl = call.argument<String>("sharedUrl")
            val shareHashtag = call.argument<String>("shareHashtag")
            if (platformName == "Facebook") {
                shareFacebookPhoto(sharedUrl, shareHashtag)
            } else if (platformName == "FacebookStory") {
                shareFacebookStory(sharedUrl)
            } else if (platformName == "Instagram") {
                shareInstagramFeed(sharedUrl)
            } else if (platformName == "InstagramStory") {
                shareInstagramStory(sharedUrl)
            } else if (platformName == "TikTok") {
                shareTikTok(sharedUrl)
            } else if (platformName == "Line") {
                shareLine(sharedUrl)
            } else {
                result.notImplemented()
                // Returns early so an unknown platform gets only notImplemented, since a channel
                // result must be answered once.
                return
            }
            // Replies right after dispatch: for Facebook the dialog still waits on the scanner
            // callback, so success does not mean the share was shown.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        Logger.d( TAG, "onAttachedToEngine")
        // launchShareIntent starts its activities with this application context.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPluginBinding) {
        Logger.d(TAG, "onDetachedFromEngine")
        context = null
        if (channel != null) {
            // Clearing the handler stops further calls reaching this instance before the channel
            // reference is dropped.
            channel!!.setMethodCallHandler(null)
        }
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity
        // Relies on the channel already existing, which holds because engine attach runs before
        // activity attach.
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    companion object {
        private const val TAG = "ShareUtilsPlugin"
        /**
         * Must match the channel name the Dart side uses, or its calls never reach this handler.
         */
        private val CHANNEL_NAME = "plugins.yce/share_utils"
    }
}
