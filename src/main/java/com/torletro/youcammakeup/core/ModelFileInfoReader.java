/*
 * Builds a diagnostic record for a file: whether it exists, its SHA-256 hex digest and its length,
 * printed through toString for log messages. A null or empty path gives a record with an empty
 * path, and a missing file keeps the placeholder hash n/a together with a negative sentinel
 * length.
 */
package com.torletro.youcammakeup.core;

import com.torletro.youcammakeup.jniproxy.CUIVenusLive;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.pf.common.utility.HtmlEntities;

import java.io.File;
import java.io.IOException;

public class ModelFileInfoReader extends CUIVenusLive {
    /**
     * A plain holder whose toString labels exists as isExist and prints every field inline, so
     * several records can be joined into one message.
     */
    static class FileInfo {
        String path;
        boolean exists;
        String sha256;
        long length;

        public FileInfo(String path, boolean exists, String sha256, long length) {
            this.path = path;
            this.exists = exists;
            this.sha256 = sha256;
            this.length = length;
        }

        @Override
        public String toString() {
            return "{" +
                    "path='" + path + '\'' +
                    ", isExist=" + exists +
                    ", SHA-256='" + sha256 + '\'' +
                    ", length=" + length +
                    '}';
        }
    }

    public static FileInfo getFileInfo(String path) {
        if (HtmlEntities.isNullOrEmpty(path)) {
            return new FileInfo("", false, "", 0);
        } else {
            File file = new File(path);
            boolean isExist = file.exists();
            String sha256 = "n/a";
            // Sentinel length reported for a missing file.
            long length = -987654321L;
            if (isExist) {
                try {
                    // Hashes the whole file through Guava; if reading fails the hash stays n/a,
                    // but the length is still read.
                    sha256 = Files.asByteSource(file).hash(Hashing.sha256()).toString();
                } catch (IOException e) {
                    // Do nothing.
                }
                length = file.length();
            }
            return new FileInfo(path, isExist, sha256, length);
        }
    }

}
