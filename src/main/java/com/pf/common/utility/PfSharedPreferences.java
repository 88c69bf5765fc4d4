/*
 * SharedPreferences for a named file whose reads and writes go through the cached
 * AsyncSharedPreferences wrapper, forwarded by DelegatingSharedPreferences. Both the
 * ForwardingObject delegate() and getPreferences return that same wrapper.
 */
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import base.AppContextHolder;

public class PfSharedPreferences extends DelegatingSharedPreferences
{
    public final SharedPreferences delegate;

    /**
     * Opens the file with the application context held by AppContextHolder.
     */
    public PfSharedPreferences(String name, int mode)
    {
        this(AppContextHolder.getContext(), name, mode);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public Object delegate()
    {
        return getPreferences();
    }

    @Override
    public final SharedPreferences getPreferences()
    {
        return delegate;
    }

    public PfSharedPreferences(@NonNull final Context context, @NonNull final String name, final int mode)
    {
        delegate = AsyncSharedPreferences.openPreferences(context, name, mode);
    }
}
