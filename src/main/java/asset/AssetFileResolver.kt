/*
 * Gives a Flutter asset a plain file path: the asset is copied once into the cache folder, under
 * its own asset path, and later calls return the copy.
 */
package asset

import android.content.Context
import com.pf.common.utility.FileUtils
import java.io.File
import java.io.FileOutputStream

object AssetFileResolver {
    @JvmStatic
    @Synchronized
    fun resolveFilePath(context: Context, assetPath: String): String {
        val file = File(File(context.cacheDir, "assets"), assetPath)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            FileUtils.copyStream(context.assets.open(assetPath), FileOutputStream(temp), true)
            temp.renameTo(file)
        }
        return file.path
    }
}
