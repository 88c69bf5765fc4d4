/*
 * Builds a diagnostic record for one model file: its path, whether it exists, its SHA-256 digest
 * and its size, for use in error reports. FileInfo only carries these values and prints them in
 * toString.
 */
package app.venus;

import androidx.annotation.NonNull;

import com.torletro.youcammakeup.jniproxy.CUIVenusLive;
import com.pf.common.utility.HtmlEntities;

import java.io.File;
import java.io.IOException;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

public abstract class ModelFileProbe extends CUIVenusLive {

    public static class FileInfo {
        public String path;
        public boolean exists;
        /** SHA-256 digest of the file */
        public String sha256;
        /** file size in bytes */
        public long length;

        public FileInfo(String path, boolean exists, String sha256, long length) {
            this.path = path;
            this.exists = exists;
            this.sha256 = sha256;
            this.length = length;
        }

        @NonNull
        @Override
        public String toString() {
            return "{path='" + path + '\'' +
                    ", isExist=" + exists +
                    ", SHA-256='" + sha256 + '\'' +
                    ", length=" + length +
                    '}';
        }
    }

    public static FileInfo getFileInfo(String model) {
        // A null or empty path gives a non-existing record with empty digest and length 0, without
        // touching the file system.
        if (HtmlEntities.isNullOrEmpty(model)) {
            return new FileInfo("", false, "", 0L/*dummy*/);
        }
        final String sentinel = "n/a";

        final File file = new File(model);
        boolean isFileExist = file.exists();
        String sha256 = sentinel;
        // For a missing file the digest stays "n/a" and the length keeps this fixed value, unlike
        // the 0 used for an empty path.
        long length = -987654321L;
        if (isFileExist) {
            try {
                // A read error leaves the digest as "n/a", while exists stays true and the length
                // is still read below.
                sha256 = Files.asByteSource(file).hash(Hashing.sha256()).toString();
            } catch (IOException ignore) {
                // Suppress error
            }
            length = file.length();
        }
        return new FileInfo(model, isFileExist, sha256, length);
    }
}
