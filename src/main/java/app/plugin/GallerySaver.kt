/*
 * Saves a file that the Flutter side names into the device gallery: the call's "path" is copied
 * into the MediaStore's images or videos, in the album "albumName" (a folder under Pictures or
 * Movies). The copy runs on the IO dispatcher; the reply, true when the item was written and
 * false on any failure (no path, no file, an insert the store refuses), is sent on the main thread.
 */
package app.plugin

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.pf.common.utility.FileUtils
import com.pf.common.utility.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class MediaType(val collection: Uri, val directory: String) {
    IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES),
    VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES)
}

class GallerySaver(private val context: Context) {

    fun saveMedia(call: MethodCall, result: MethodChannel.Result, mediaType: MediaType) {
        val path = call.argument<String>("path")
        val albumName = call.argument<String>("albumName")
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                try {
                    path != null && insert(File(path), albumName, mediaType) != null
                } catch (t: Throwable) {
                    Logger.e(TAG, "[saveMedia] failed. path=$path", t)
                    false
                }
            }
            result.success(saved)
        }
    }

    /** Adds the item to the store and copies the file's bytes into it; null when the store refuses. */
    private fun insert(file: File, albumName: String?, mediaType: MediaType): Uri? {
        val album = if (albumName.isNullOrEmpty()) mediaType.directory else "${mediaType.directory}/$albumName"
        file.inputStream().use { input ->
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, album)
                } else {
                    @Suppress("DEPRECATION")
                    val target = File(Environment.getExternalStorageDirectory(), "$album/${file.name}")
                    target.parentFile?.mkdirs()
                    @Suppress("DEPRECATION")
                    put(MediaStore.MediaColumns.DATA, target.absolutePath)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(mediaType.collection, values) ?: return null
            resolver.openOutputStream(uri)!!.use { output -> FileUtils.copyStream(input, output, false) }
            return uri
        }
    }

    companion object {
        private const val TAG = "GallerySaver"
        private val scope = CoroutineScope(Dispatchers.Main + Job())
    }
}
