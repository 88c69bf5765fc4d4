/*
 * Media helpers of the video player channel: where a video comes from (a Flutter asset, a file path
 * or a media store item), what its tracks hold (size, rotation, duration, frame rate, colour
 * transfer, sound), whether it is HDR (PQ or HLG transfer), whether this device decodes it, and its
 * thumbnails: one frame from MediaMetadataRetriever, or frames at several times decoded with the
 * video's codec. Thumbnails fit within maxw × maxh (0: no bound) and are never enlarged; a quality
 * outside 1..100 means 100.
 */
package util

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import app.video.export.FrameDecoder
import asset.AssetFileResolver
import base.AppContextHolder
import com.pf.common.utility.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import media.VideoSupportChecker
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

object ColorFormatHelper {
    private const val TAG = "ColorFormatHelper"
    private const val THUMBNAIL_TIMEOUT_MS = 10_000L

    /** By the channel's "format" argument: 0 JPEG, 1 PNG, 2 WebP. */
    @Suppress("DEPRECATION")
    private val IMAGE_FORMATS = listOf(Bitmap.CompressFormat.JPEG, Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.WEBP)

    /** A Flutter asset as a file path: the asset is copied once into the cache folder. */
    fun resolveAssetFile(context: Context, assetPath: String): String =
        AssetFileResolver.resolveFilePath(context, assetPath)

    /** A "file:" URI as its path; any other string is taken as a path already. */
    fun toFilePath(path: String): String = if (path.startsWith("file:")) Uri.parse(path).path ?: path else path

    /** The media store video with this id, or null when there is none. */
    fun resolveMediaUri(id: String): Uri? {
        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLongOrNull() ?: return null)
        AppContextHolder.get().contentResolver.query(uri, arrayOf(MediaStore.Video.Media._ID), null, null, null)?.use {
            if (it.moveToFirst()) return uri
        }
        return null
    }

    /** Opens a source: "assets://" names an APK asset, "/" a file, anything else a URI. */
    fun setDataSource(extractor: MediaExtractor, context: Context, path: String) {
        when {
            path.startsWith("assets://") -> context.assets.openFd(path.removePrefix("assets://")).use { extractor.setDataSource(it) }
            path.startsWith("/") -> extractor.setDataSource(path)
            else -> extractor.setDataSource(context, Uri.parse(path), null)
        }
    }

    /** The index of the first track whose mime type starts with prefix ("video/", "audio/"), or -1. */
    fun findTrack(extractor: MediaExtractor, prefix: String): Int =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        } ?: -1

    /** A format's frame rate, stored as an integer or a float, or null when it has none. */
    fun frameRate(format: MediaFormat?): Double? {
        if (format == null || !format.containsKey(MediaFormat.KEY_FRAME_RATE)) return null
        return try {
            format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
        } catch (e: ClassCastException) {
            format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
        }
    }

    /** The formats of a source's first video track and first audio track (null where none). */
    private fun trackFormats(context: Context, path: String): Pair<MediaFormat?, MediaFormat?> {
        val extractor = MediaExtractor()
        try {
            setDataSource(extractor, context, path)
            val video = findTrack(extractor, "video/")
            val audio = findTrack(extractor, "audio/")
            return Pair(
                if (video >= 0) extractor.getTrackFormat(video) else null,
                if (audio >= 0) extractor.getTrackFormat(audio) else null
            )
        } finally {
            extractor.release()
        }
    }

    /**
     * What a video holds: width and height as shown (rotation applied), rotation, duration in ms,
     * fps, mime, hasAudio and the file's size; with detail also isHdr, colorTransfer and bitrate.
     * A path that is neither a file nor a URI is a Flutter asset when a binding is given. A source
     * that cannot be read gives an empty map.
     */
    fun getVideoInfo(context: Context, path: String?, detail: Boolean?, binding: FlutterPluginBinding? = null): Map<String, Any?> {
        path ?: return emptyMap()
        val info = mutableMapOf<String, Any?>()
        try {
            val source = if (binding != null && !path.startsWith("/") && !path.contains(":")) {
                resolveAssetFile(context, binding.flutterAssets.getAssetFilePathBySubpath(path))
            } else {
                path
            }
            val (video, audio) = trackFormats(context, source)
            if (video != null) {
                val rotation = if (video.containsKey(MediaFormat.KEY_ROTATION)) video.getInteger(MediaFormat.KEY_ROTATION) else 0
                val width = video.getInteger(MediaFormat.KEY_WIDTH)
                val height = video.getInteger(MediaFormat.KEY_HEIGHT)
                val turned = rotation == 90 || rotation == 270
                info["width"] = if (turned) height else width
                info["height"] = if (turned) width else height
                info["rotation"] = rotation
                if (video.containsKey(MediaFormat.KEY_DURATION)) info["duration"] = video.getLong(MediaFormat.KEY_DURATION) / 1000
                info["fps"] = frameRate(video)
                info["mime"] = video.getString(MediaFormat.KEY_MIME)
                if (detail == true) {
                    info["isHdr"] = isHdr(video)
                    info["colorTransfer"] = getColorTransfer(video)
                    if (video.containsKey(MediaFormat.KEY_BIT_RATE)) info["bitrate"] = video.getInteger(MediaFormat.KEY_BIT_RATE)
                }
            }
            info["hasAudio"] = audio != null
            File(source).takeIf { it.isFile }?.let { info["filesize"] = it.length() }
        } catch (e: Exception) {
            Logger.warn(TAG, "getVideoInfo: cannot read $path", e)
            return emptyMap()
        }
        return info
    }

    fun getVideoFps(context: Context, path: String): Double? = frameRate(getColorInfo(context, null, path))

    /** The format of the video track (of uri when given, else of path), or null. */
    fun getColorInfo(context: Context, uri: Uri?, path: String?): MediaFormat? {
        val source = uri?.toString() ?: path ?: return null
        return try {
            trackFormats(context, source).first
        } catch (e: IOException) {
            Logger.warn(TAG, "getColorInfo: cannot read $source", e)
            null
        }
    }

    fun isHdr(format: MediaFormat?): Boolean {
        format ?: return false
        val transfer = getColorTransfer(format)
        return transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG
    }

    /** The format's colour transfer (MediaFormat.COLOR_TRANSFER_*), 0 when it names none. */
    fun getColorTransfer(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0

    /** Whether this device decodes the media store video (by id, else by "relativePath/name"). */
    fun isCodecSupported(context: Context, bucketId: String?, path: String): Boolean = try {
        VideoSupportChecker.isVideoSupported(context, bucketId, path)
    } catch (e: IOException) {
        Logger.warn(TAG, "isCodecSupported: cannot read $path", e)
        false
    }

    /** The frame at (the sync frame nearest) timeMs as image bytes in the given format. */
    fun generateThumbnail(context: Context, source: String, format: Int, maxh: Int, maxw: Int, timeMs: Int, quality: Int): ByteArray {
        val retriever = MediaMetadataRetriever()
        try {
            if (source.startsWith("/")) retriever.setDataSource(source) else retriever.setDataSource(context, Uri.parse(source))
            val frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw IOException("No frame at $timeMs ms in $source")
            return encode(frame, IMAGE_FORMATS.getOrElse(format) { Bitmap.CompressFormat.JPEG }, maxh, maxw, quality)
        } finally {
            retriever.release()
        }
    }

    /** JPEG bytes of the frames at each time, decoded with the video's codec; null without a video track. */
    fun generateThumbnails(context: Context, source: String, maxh: Int, maxw: Int, timeMsList: List<Long>, quality: Int): List<ByteArray>? {
        val decoder = FrameDecoder(context, source)
        try {
            val format = decoder.format ?: return null
            val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
            return timeMsList.map { timeMs ->
                val frame = decoder.frameAt(timeMs * 1000, THUMBNAIL_TIMEOUT_MS)?.toBitmap()
                    ?: throw IOException("No frame at $timeMs ms in $source")
                val upright = if (rotation == 0) frame else {
                    Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, Matrix().apply { setRotate(rotation.toFloat()) }, true)
                }
                encode(upright, Bitmap.CompressFormat.JPEG, maxh, maxw, quality)
            }
        } finally {
            decoder.release()
        }
    }

    private fun encode(frame: Bitmap, format: Bitmap.CompressFormat, maxh: Int, maxw: Int, quality: Int): ByteArray {
        var scale = 1f
        if (maxw > 0) scale = minOf(scale, maxw.toFloat() / frame.width)
        if (maxh > 0) scale = minOf(scale, maxh.toFloat() / frame.height)
        val image = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                frame, maxOf(1, (frame.width * scale).roundToInt()), maxOf(1, (frame.height * scale).roundToInt()), true
            )
        } else {
            frame
        }
        val out = ByteArrayOutputStream()
        image.compress(format, if (quality in 1..100) quality else 100, out)
        return out.toByteArray()
    }
}
