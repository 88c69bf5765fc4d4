/*
 * Tells whether this device can decode the video track of a MediaStore video item: the item is
 * found by its id, else by its relative path and display name, opened with MediaExtractor, and
 * its video format checked against MediaCodecList's decoders.
 */
package media

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import java.io.FileNotFoundException

object VideoSupportChecker {
    @JvmStatic
    fun isVideoSupported(context: Context?, id: String?, fileName: String): Boolean {
        requireNotNull(context) { "No context" }
        val uri = if (!id.isNullOrEmpty()) {
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLong())
        } else {
            findByPath(context.contentResolver, fileName)
        }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) {
                    return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                        !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
                    }
                }
            }
            return false
        } finally {
            extractor.release()
        }
    }

    /** fileName is "relativePath/displayName"; MediaStore keeps relative paths with a trailing slash. */
    private fun findByPath(resolver: ContentResolver, fileName: String): Uri {
        val slash = fileName.lastIndexOf('/')
        val relativePath = fileName.substring(0, slash + 1)
        val displayName = fileName.substring(slash + 1)
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        resolver.query(
            collection, arrayOf(MediaStore.Video.Media._ID),
            "${MediaStore.Video.Media.RELATIVE_PATH}=? AND ${MediaStore.Video.Media.DISPLAY_NAME}=?",
            arrayOf(relativePath, displayName), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0))
            }
        }
        throw FileNotFoundException("No video item $fileName")
    }
}
