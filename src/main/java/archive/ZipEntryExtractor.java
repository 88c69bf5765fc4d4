/*
 * Extracts one entry of a zip file (app/device/ApkUtils: an asset of the app's APK) to a file.
 */
package archive;

import com.pf.common.utility.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipEntryExtractor {
    private ZipEntryExtractor() {
    }

    /**
     * Writes the entry's bytes to destination, replacing it. A missing entry throws
     * FileNotFoundException; a damaged one, the ZipException of the zip library.
     */
    public static void extract(ZipFile zipFile, String entryName, File destination) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null) {
            throw new FileNotFoundException(entryName + " is not in " + zipFile.getName());
        }
        FileUtils.copyStream(zipFile.getInputStream(entry), new FileOutputStream(destination), true);
    }
}
