/*
 * Stand-in for the native part of Android's file backup helpers (FileBackupHelperBase, under
 * SharedPreferencesBackupHelper and FileBackupHelper), which Robolectric leaves empty. Rule: a
 * backup writes every named file that exists, whole, as one entity under its key (it keeps no
 * snapshot of earlier backups, so unchanged files are sent again); a restore writes the entity's
 * bytes over the named file. Registered in src/test/resources/robolectric.properties.
 */
package shadows;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {
    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) {
        try {
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.exists()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) {
        try {
            byte[] bytes = new byte[in.size()];
            int n = 0;
            int r;
            while (n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0) {
                n += r;
            }
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
