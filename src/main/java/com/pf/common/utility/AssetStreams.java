/*
 * Opens an InputStream for a location string, chosen by its prefix. The three asset URL forms go
 * to an AssetManager with the prefix stripped. Paths that AppContextHolder flags are opened
 * through the ContentResolver as content URIs, and anything else is opened as a plain file. The
 * enum has no constants and only holds static members.
 */
package com.pf.common.utility;

import android.content.res.AssetManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import base.AppContextHolder;
import listeners.Listener;

public enum AssetStreams
{
    ;

    @NonNull
    public static final Listener defaultListener = new Listener()
    {
    };

    public static InputStream openStream(AssetManager assetManager, String file) throws IOException
    {
        if (file.startsWith("assets://"))
        {
            return assetManager.open(file.substring(9));
        }
        else if (file.startsWith("file:///android_asset/"))
        {
            return assetManager.open(file.substring(22));
        }
        else if (file.startsWith("asset://"))
        {
            return assetManager.open(file.substring("asset://".length()));
        }
        else if (AppContextHolder.shouldUseContentResolver(file))
        {
            return AppContextHolder.getContext().getContentResolver().openInputStream(UriUtils.toContentUri(Uri.fromFile(new File(file))));
        }
        else
        {
            return new FileInputStream(file);
        }
    }

    public static InputStream openAsset(String file) throws IOException
    {
        return openStream(AppContextHolder.getContext().getAssets(), file);
    }
}
