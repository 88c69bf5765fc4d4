/*
 * FileProvider whose authority string is built on each call as the app package name followed by
 * ".pffileprovider".
 */
package com.pf.common;

import androidx.core.content.FileProvider;

import base.AppContextHolder;

public class PfFileProvider extends FileProvider
{

    public static String getAuthority()
    {
        return AppContextHolder.getContext().getPackageName() + ".pffileprovider";
    }
}
