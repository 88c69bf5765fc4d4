/*
 * URIs for handing the app's files to other apps. toContentUri turns a file URI into a content URI
 * of PfFileProvider's authority (any other URI passes unchanged); grantAccess lets every activity
 * that resolves an intent read the URI, and write it when asked.
 */
package com.pf.common.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pf.common.PfFileProvider;

import java.io.File;

import base.AppContextHolder;

public final class UriUtils
{
    private UriUtils()
    {
    }

    public static Uri toContentUri(Uri uri)
    {
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            return uri;
        }
        return PfFileProvider.getUriForFile(AppContextHolder.getContext(), PfFileProvider.getAuthority(), new File(uri.getPath()));
    }

    public static void grantAccess(Intent intent, Uri uri, boolean write)
    {
        Context context = AppContextHolder.getContext();
        int modes = Intent.FLAG_GRANT_READ_URI_PERMISSION | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
        {
            context.grantUriPermission(info.activityInfo.packageName, uri, modes);
        }
    }
}
