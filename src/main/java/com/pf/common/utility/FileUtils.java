/*
 * Stream copying and recursive deletion helpers for files.
 */
package com.pf.common.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.base.Preconditions;

public abstract class FileUtils
{
    /**
     * Copies in 4 KB chunks until read reports the end of the stream. The input is always closed,
     * even on failure, but the output is closed only when bCloseOs is true, and it is never
     * flushed here.
     */
    public static void copyStream(InputStream is, OutputStream os, boolean bCloseOs) throws IOException
    {
        try
        {
            byte[] bytes = new byte[4096];

            while (true)
            {
                int n = is.read(bytes);
                if (n <= 0)
                {
                    break;
                }

                os.write(bytes, 0, n);
            }
        }
        finally
        {
            is.close();
            if (bCloseOs)
            {
                os.close();
            }
        }
    }

    /**
     * Deletes children before the directory, because a non-empty directory cannot be deleted.
     * Returns false if any deletion failed or anything threw, including a null argument. A null
     * listFiles result is skipped, and the directory delete then fails if it still holds entries.
     */
    public static boolean deleteRecursive(File fileOrDirectory)
    {
        boolean success = true;
        try
        {
            Preconditions.checkNotNull(fileOrDirectory, "fileOrDirectory == null");

            if (fileOrDirectory.isDirectory())
            {
                File[] files = fileOrDirectory.listFiles();
                if (files != null)
                {
                    for (File child : files)
                    {
                        // The recursion is evaluated first, so every child is still tried after an
                        // earlier failure.
                        success = deleteRecursive(child) && success;
                    }
                }
            }

            return fileOrDirectory.delete() && success;
        }
        catch (Throwable t)
        {
            Logger.error("FileUtils", "[deleteRecursive] failed.", t);
            return false;
        }
    }
}
