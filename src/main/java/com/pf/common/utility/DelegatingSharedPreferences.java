/*
 * Base class that forwards every SharedPreferences call to the instance returned by
 * getPreferences, which subclasses supply. Getters reject null keys through checkKey, and
 * getStringSet hands back an unmodifiable view. edit, getAll, contains and the listener methods
 * pass straight through. Every SharedPreferences method is final, so subclasses only choose the
 * target.
 */
package com.pf.common.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.collect.ForwardingObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Preconditions;

public abstract class DelegatingSharedPreferences extends ForwardingObject implements SharedPreferences
{
    /**
     * Passes the key through Preconditions.checkNotNull with a message, so the getters validate keys
     * before the wrapped preferences see them.
     */
    public static String checkKey(final String key)
    {
        return Preconditions.checkNotNull(key, "key can't be null");
    }

    public abstract SharedPreferences getPreferences();

    @SuppressLint("CommitPrefEdits")
    @Override
    public final Editor edit()
    {
        return getPreferences().edit();
    }

    @Override
    public final Map<String, ?> getAll()
    {
        return getPreferences().getAll();
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue)
    {
        return getPreferences().getBoolean(checkKey(key), defValue);
    }

    @Override
    public final float getFloat(String key, float defValue)
    {
        return getPreferences().getFloat(checkKey(key), defValue);
    }

    @Override
    public final int getInt(String key, int defValue)
    {
        return getPreferences().getInt(checkKey(key), defValue);
    }

    @Override
    public final long getLong(String key, long defValue)
    {
        return getPreferences().getLong(checkKey(key), defValue);
    }

    @Override
    public final String getString(String key, String defValue)
    {
        return getPreferences().getString(checkKey(key), defValue);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues)
    {
        // A null result, possible when defValues is null and the key is absent, stays null.
        // Otherwise callers get a read-only view over the returned set.
        final Set<String> set = getPreferences().getStringSet(checkKey(key), defValues);
        return set == null ? null : Collections.unmodifiableSet(set);
    }

    @Override
    public final boolean contains(String key)
    {
        // Unlike the getters, contains passes the key on without checkKey.
        return getPreferences().contains(key);
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // When the target is an AsyncSharedPreferences, as in PfSharedPreferences, this throws
        // UnsupportedOperationException.
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
