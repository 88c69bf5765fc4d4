/*
 * Routes share requests from Flutter, sent on plugins.yce/share_utils, to social apps for an image
 * or video file path. onMethodCall picks a helper by platformName, and most helpers build an
 * Intent and pass it to startShare. startShare turns the path into a content Uri, sets read-grant
 * and new-task flags, and starts the intent from the application context. Facebook feed sharing
 * instead scans the file with MediaScannerConnection first, then builds content in the scan
 * callback and hands it to the stored activity. Engine attach must come before activity attach,
 * because the latter uses channel!!.
 */
package app.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.widget.Toast
import com.pf.common.utility.Logger
import com.pf.common.utility.UriUtils
import G3.ShareHashtag
import G3.SharePhoto
import G3.SharePhotoContent
import G3.ShareVideo
import G3.ShareVideoContent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import base.AppContextHolder
import kotlin.jvm.internal.Ref.ObjectRef
import com.renvivel.yce.R

class SharePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private val tag = "ShareUtilsPlugin"

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private var channel: MethodChannel? = null

    /**
     * Set in onAttachedToActivity. The Facebook feed path needs it to be non-null both before
     * scanning and inside the scan callback.
     */
    private var activity: FlutterActivity? = null
    private val instagramStoryAction = "com.instagram.share.ADD_TO_STORY"
    private val instagramFeedAction = "com.instagram.share.ADD_TO_FEED"
    private val facebookStoryAction = "com.facebook.stories.ADD_TO_STORY"
    private val tiktokPackage = "com.ss.android.ugc.trill"
    private val linePackage = "jp.naver.line.android"
    /**
     * Application context from the engine binding. startShare launches through it, so a share made
     * after engine detach starts nothing.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(tag, "onAttachedToEngine")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "plugins.yce/share_utils")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.debug(tag, "onDetachedFromEngine")
        context = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws ClassCastException if the hosting activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity
        // Sets the same handler again, and channel!! throws if this runs before
        // onAttachedToEngine.
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The image and video branches are the same, except that every helper gets video = true in
        // the second. That flag switches the MIME type and, for Instagram and the Facebook feed,
        // how the share is built.
        if (call.method == "showShareImageActivity") {
            // A missing platformName becomes false, which equals none of the strings below, so
            // such a call ends in notImplemented.
            val platformName = call.argument<String?>("platformName") ?: false
            val sharedUrl = call.argument<String?>("sharedUrl")
            val shareHashtag = call.argument<String?>("shareHashtag")
            if (platformName == "Facebook") {
                this.shareImage(sharedUrl, shareHashtag)
            } else if (platformName == "FacebookStory") {
                this.shareFacebookStory(sharedUrl)
            } else if (platformName == "Instagram") {
                this.shareInstagram(sharedUrl)
            } else if (platformName == "InstagramStory") {
                this.shareInstagramStory(sharedUrl)
            } else if (platformName == "TikTok") {
                this.shareTikTok(sharedUrl)
            } else if (platformName == "Line") {
                this.shareLine(sharedUrl)
            } else {
                result.notImplemented()
                return
            }
            result.success(null)
        } else if (call.method == "showShareVideoActivity") {
            val platformName = call.argument<String?>("platformName") ?: false
            val sharedUrl = call.argument<String?>("sharedUrl")
            val shareHashtag = call.argument<String?>("shareHashtag")
            if (platformName == "Facebook") {
                this.shareImage(sharedUrl, shareHashtag, video = true)
            } else if (platformName == "FacebookStory") {
                this.shareFacebookStory(sharedUrl, video = true)
            } else if (platformName == "Instagram") {
                this.shareInstagram(sharedUrl, video = true)
            } else if (platformName == "InstagramStory") {
                this.shareInstagramStory(sharedUrl, video = true)
            } else if (platformName == "TikTok") {
                this.shareTikTok(sharedUrl, video = true)
            } else if (platformName == "Line") {
                this.shareLine(sharedUrl, video = true)
            } else {
                result.notImplemented()
                return
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    @Suppress("SameParameterValue")
    @SuppressLint("QueryPermissionsNeeded")
    private fun shareInstagram(path: String?, video: Boolean = false) {
        // Video shares send ACTION_SEND limited to the Instagram package. Images use the feed
        // action alone and leave app selection to Android's intent resolution.
        val intent = when {
            video -> {
                Intent(Intent.ACTION_SEND).apply {
                    `package` = "com.instagram.android"
                }
            }
            else -> {
                // The Instagram app package name is com.instagram.android
                Intent(instagramFeedAction)
            }
        }
        this.startShare(intent, path, false, video = video)
    }

    private fun shareTikTok(path: String?, video: Boolean = false) {
        // The Tiktok app package name is com.ss.android.ugc.trill
        val intent = Intent(Intent.ACTION_SEND).apply {
            `package` = tiktokPackage
        }
        this.startShare(intent, path, false, video = video)
    }

    private fun shareImage(path: String?, shareHashtag: String?, video: Boolean = false) {
        // A null path yields no File, and the share then does nothing at all.
        val sharedFile = if (path != null) {
            File(path)
        } else {
            null
        }
        // Holds the built content so that the scan callback, which runs later, can fill it in and
        // read it back.
        val content = ObjectRef<Any?>()
        // Scanning happens only when there is both a file and an activity. The scan supplies the
        // media-store Uri that the video branch of shareAfterScan builds from.
        if (sharedFile != null && activity != null) {
            // the args are (Context, paths, mimeTypes, OnScanCompletedListener)
            MediaScannerConnection.scanFile(context, arrayOf(sharedFile.absolutePath), null) { shareUrl, uri ->
                shareAfterScan(video, content, shareHashtag, sharedFile, this@SharePlugin, shareUrl, uri)
            }
        }
    }

    private fun shareFacebookStory(path: String?, video: Boolean = false) {
        val intent = Intent(facebookStoryAction)
        this.startShare(intent, path, false, video = video)
    }

    private fun shareInstagramStory(path: String?, video: Boolean = false) {
        val intent = Intent(instagramStoryAction)
        this.startShare(intent, path, false, video = video)
    }

    private fun shareLine(path: String?, video: Boolean = false) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            `package` = linePackage
        }
        // Line is the only target opened through a chooser.
        this.startShare(intent, path, true, video = video)
    }

    private fun startShare(
            intent: Intent,
            path: String?,
            chooser: Boolean = false,
            video: Boolean = false
    ) {
        try {
            // A null path reaches Uri.fromFile here. That failure, and any other below, lands in
            // the catch, which only logs it.
            val shareUri = Uri.fromFile(if (path != null) File(path) else null)

            val uri = UriUtils.toContentUri(shareUri)
            intent.run {
                // Grant read permission and start in a new, cleared task
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                // Supply the image's URI as data and specify its MIME type
                setDataAndType(uri, if (video) "video/*" else "image/*")

                putExtra(Intent.EXTRA_STREAM, uri)
            }
            UriUtils.grantAccess(intent, uri, true)
            if (chooser) {
                val chooserIntent = Intent.createChooser(intent, null)
                // The chooser copies the target's flags, so it also carries NEW_TASK and the read
                // grant when started from the application context.
                chooserIntent.addFlags(intent.flags)
                context?.startActivity(chooserIntent)
            } else {
                context?.startActivity(intent)
            }
        } catch (e: Exception) {
            Logger.error(tag, e.toString())
        }
    }

    companion object {

        /**
         * Runs as the MediaScannerConnection callback. shareUrl is the scanned path, and uri is
         * the media-store Uri, which is null if the scan failed. It builds video content from uri,
         * or photo content from a bitmap decoded from the file, each with shareHashtag attached.
         * It stores the result in content and passes it, with the plugin's activity, to H3.ShareDialog.show.
         */
        private fun shareAfterScan(
                video: Boolean,
                content: ObjectRef<Any?>,
                shareHashtag: String?,
                sharedFile: File,
                plugin: SharePlugin,
                shareUrl: String?,
                uri: Uri?
        ) {
            content.element = if (video) {
                val shareVideo = ShareVideo.Builder()
                        .setLocalUrl(uri)
                        .build()
                ShareVideoContent.Builder()
                        .setVideo(shareVideo)
                        .setShareHashtag(ShareHashtag
                                .Builder()
                                .setHashtag(shareHashtag)
                                .build())
                        .build()
            } else {
                // decodeFile returns null if the file cannot be decoded, and that null bitmap goes
                // into the builder unchanged.
                val bitmap = BitmapFactory.decodeFile(sharedFile.absolutePath)
                val photo = SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build()
                SharePhotoContent.Builder()
                        .setPhoto(photo)
                        .setShareHashtag(ShareHashtag
                                .Builder()
                                .setHashtag(shareHashtag)
                                .build())
                        .build()
            }
            try {
                // A null result from either builder chain is only logged, and nothing is shown to
                // the user.
                if (content.element != null) {
                    // activity!! throws if no activity was ever attached. Like any other failure
                    // of this call, that is caught below.
                    H3.ShareDialog.show(plugin.activity!!, content.element!!)
                } else {
                    Logger.error(plugin.tag, "No content to share.")
                }
            } catch (e: Throwable) {
                val facebookAppId = AppContextHolder.applicationContext().getString(R.string.facebook_app_id)
                // The choice rests only on whether the facebook_app_id string resource contains
                // this marker text.
                if (facebookAppId.contains("FacebookContentProviderYCEBETA")) {
                    // Beta build: show a fixed message
                    Toast.makeText(AppContextHolder.applicationContext(), "Unsupported operation in beta build", Toast.LENGTH_SHORT)
                            .show()
                } else {
                    // Show the error message
                    Toast.makeText(AppContextHolder.applicationContext(), e.message, Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }
}
