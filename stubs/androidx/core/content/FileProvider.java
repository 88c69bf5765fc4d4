/*
 * Stand-in for androidx.core's FileProvider (served only as an AAR). Rule: the provider's meta-data
 * "android.support.FILE_PROVIDER_PATHS" names an xml of roots (files-path, cache-path,
 * external-path: a name and a path below the app's files, cache or external storage folder).
 * getUriForFile gives content://AUTHORITY/NAME/RELATIVE-PATH for a file under the deepest root that
 * holds it (IllegalArgumentException when none does); the provider opens, types and describes
 * (display name, size) the file such a URI names, and nothing outside its roots.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    private static final String PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (path.startsWith(rootPath + "/") && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No root of " + authority + " holds " + path);
        }
        String relative = path.substring(best.getValue().getPath().length() + 1);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/")).build();
    }

    private static Map<String, File> roots(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        Map<String, File> roots = new HashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, PATHS)) {
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                File base = type == XmlPullParser.START_TAG ? base(context, xml.getName()) : null;
                if (base != null) {
                    roots.put(xml.getAttributeValue(null, "name"), canonical(new File(base, xml.getAttributeValue(null, "path"))));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("No readable " + PATHS + " for " + authority, e);
        }
        return roots;
    }

    private static File base(Context context, String tag) {
        switch (tag) {
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            // Only these three tags make roots in this stub; androidx also reads root-path,
            // external-files-path, external-cache-path and external-media-path, which are skipped
            // here.
            default:
                return null;
        }
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The file a URI of this provider names; FileNotFoundException when it names none. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        int slash = path.indexOf('/', 1);
        File root = slash < 0 ? null : roots(getContext(), uri.getAuthority()).get(path.substring(1, slash));
        File file = root == null ? null : canonical(new File(root, path.substring(slash + 1)));
        if (file == null || !file.getPath().startsWith(root.getPath() + "/")) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The cursor always has both columns, whatever projection asks for; androidx returns only
        // the requested ones among these two.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("A file provider only opens files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("A file provider only opens files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // androidx deletes the file the URI names and answers 1 or 0; this stub refuses every
        // delete.
        throw new UnsupportedOperationException("A file provider only opens files");
    }
}
