/*
 * Copies single entries out of the application's own installed APK, which is opened as a ZIP
 * archive from the application info's sourceDir, into a destination file through
 * ZipEntryExtractor. Each call opens and closes its own ZipFile.
 */
package app.device;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import archive.ZipEntryExtractor;

public final class ApkUtils {

    public static void extractEntry(Context context, String entryName, File destination) throws IOException {

        ZipFile zipFile = openApkZip(context);

        try {
            
            ZipEntryExtractor.extract(zipFile, entryName, destination);

        } finally {

            // Errors from close are swallowed so they cannot replace the extraction's own result
            // or exception.
            try {
                zipFile.close();
            } catch (Throwable throwable) {
            }
        }
    }

    public static void extractAsset(Context context, String assetName, File destination) throws IOException {

        // Assets sit under the assets/ folder inside the APK, so "fonts/a.ttf" becomes the entry
        // "assets/fonts/a.ttf".
        String entryName = "assets/" + assetName;

        extractEntry(context, entryName, destination);
    }

    /** The APK file containing the application. */
    @SuppressWarnings("JavaDoc")
    public static File getApkFile(Context context) {

        return new File(context.getApplicationInfo().sourceDir);
    }

    @SuppressWarnings("JavaDoc")
    public static ZipFile openApkZip(Context context) throws IOException {

        return new ZipFile(getApkFile(context));
    }
}
