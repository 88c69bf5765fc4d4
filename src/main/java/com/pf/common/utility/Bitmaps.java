/*
 * Bitmap helpers. They provide shared decode options for mutable ARGB_8888 bitmaps, allocation
 * that turns a null result into a BitmapAllocationError, a check whether a path lies outside the
 * app's own storage, and a debug description. The static block fills defaultOptions and tries to
 * load native libraries, warning rather than failing if that does not work.
 */
package com.pf.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import base.AppContextHolder;
import nativelib.NativeLibraryLoader;

/**
 * Bitmap related utilities and constants.
 */
public abstract class Bitmaps
{
    /**
     * One shared mutable Options instance: a caller that changes its fields changes them for every
     * later user.
     */
    public static final BitmapFactory.Options defaultOptions = new BitmapFactory.Options();

    static
    {
        defaultOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        defaultOptions.inMutable = true;

        if (!NativeLibraryLoader.load())
        {
            Logger.warn("Bitmaps", "Could not load native libraries.");
        }
    }

    /**
     * Turns a null bitmap into an error that subclasses OutOfMemoryError, so handlers written for
     * out-of-memory also catch failed allocations.
     */
    public static Bitmap ensureNotNull(@Nullable final Bitmap bitmap, @NonNull final String hint)
    {
        if (bitmap != null)
        {
            return bitmap;
        }
        throw new BitmapAllocationError("Bitmap.createBitmap() returns null: " + hint);
    }

    public static Bitmap createValidBitmap(final int width, final int height, @NonNull final Bitmap.Config config)
    {
        // Example: width 100, height 50 and ARGB_8888 give the hint "100x50 ARGB_8888" if
        // allocation yields null.
        return ensureNotNull(Bitmap.createBitmap(width, height, config), width + "x" + height + " " + config);
    }

    /** Recycles the bitmap; null is let through. */
    public static void recycle(@Nullable final Bitmap bitmap)
    {
        if (bitmap != null)
        {
            bitmap.recycle();
        }
    }

    /**
     * Paths are compared after canonicalizing, which resolves symlinks and "..". A path counts as
     * private when it starts with the data dir, the external files dir, the external cache dir or
     * the external files dir's parent. If canonicalizing fails, the path is reported as not
     * shared.
     */
    public static boolean isSharedStorage(String path)
    {
        try
        {
            Context context = AppContextHolder.getContext();
            // Each path ends in a separator, so a sibling folder whose name merely starts with one
            // of these folder names does not count as inside it.
            String sourcePath = new File(path).getCanonicalPath() + File.separator;
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            File externalFileDir = context.getExternalFilesDir(null);
            String externalFileDirPath = externalFileDir != null ? externalFileDir.getCanonicalPath() + File.separator : null;
            File externalCacheDir = context.getExternalCacheDir();
            String externalCacheDirPath = externalCacheDir != null ? externalCacheDir.getCanonicalPath() + File.separator : null;
            String externalParentDirPath = externalFileDir != null ? externalFileDir.getParent() + File.separator : null;

            boolean isPrivate = sourcePath.startsWith(dataDir)
                    || externalFileDirPath != null && sourcePath.startsWith(externalFileDirPath)
                    || externalCacheDirPath != null && sourcePath.startsWith(externalCacheDirPath)
                    || externalParentDirPath != null && sourcePath.startsWith(externalParentDirPath);

            return !isPrivate;
        }
        catch (IOException e)
        {
            Logger.error("Bitmaps", "isSharedStorage: ", e);
            return false;
        }
    }

    /**
     * Builds a one-line debug text with size, config, alpha, recycled and mutable flags, or the
     * text "null" for a missing bitmap.
     */
    public static String describe(@Nullable final Bitmap bitmap)
    {
        if (bitmap != null)
        {
            return bitmap +
                    " [" + bitmap.getWidth() + 'x' + bitmap.getHeight() +
                    ", config=" + bitmap.getConfig() +
                    ", hasAlpha=" + bitmap.hasAlpha() +
                    ", isRecycled=" + bitmap.isRecycled() +
                    ", isMutable=" + bitmap.isMutable() +
                    ']';
        }
        else
        {
            return "null";
        }
    }

    /**
     * Being an Error rather than an Exception, it passes through catch (Exception) blocks.
     */
    public static class BitmapAllocationError extends OutOfMemoryError
    {
        public BitmapAllocationError(String detailMessage)
        {
            super(detailMessage);
        }
    }
}
