/*
 * Wraps a SharedPreferences so that edits become visible to readers at once while being written to
 * disk on a background thread. An editor buffers puts and a clear flag. Committing moves them,
 * under the write lock, into the shared pendingValues map and cleared flag, then submits a
 * CommitCallable that replays the same clear and changes on the wrapped preferences. Reads take
 * the read lock and consult pendingValues first, falling back to the wrapped preferences only
 * while no clear has been applied. CACHE keeps one wrapper per SharedPreferences object, so all
 * users of the same file share one pending state.
 */
package com.pf.common.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import java.util.concurrent.Executors;
import app.concurrent.ThreadFactories;

/**
 * {@link SharedPreferences} implementation which reading from cached data and write to permanent
 * storage in background.<br/>
 */
public final class AsyncSharedPreferences implements SharedPrefs
{
    /**
     * Keyed by the SharedPreferences object. Android returns the same object for the same file
     * name in a process, so openPreferences yields one shared wrapper per file, and its users see
     * each other's pending edits.
     */
    public static final LoadingCache<SharedPreferences, AsyncSharedPreferences> CACHE = CacheBuilder
            .newBuilder()
            .build(new CacheLoader<SharedPreferences, AsyncSharedPreferences>()
            {
                @Override
                public AsyncSharedPreferences load(@NonNull SharedPreferences key)
                {
                    return wrap(key);
                }

                @NonNull
                public AsyncSharedPreferences wrap(@NonNull final SharedPreferences preferences)
                {
                    return new AsyncSharedPreferences(preferences);
                }
            });

    /**
     * Runs every CommitCallable, so the actual disk write never happens on the caller's thread,
     * not even for commit().
     */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor(ThreadFactories.named("AsyncSharedPreferences"));

    /**
     * Sentinel compared by identity that marks a removed key. It differs from null, so a pending
     * removal can be told apart from a key with no pending entry.
     */
    public static final Object ABSENT_VALUE = new Object();

    @SuppressWarnings("NullableProblems")
    public final SharedPreferences delegate;

    /**
     * Fair lock. Readers share it, while commitChanges takes the write lock so that no reader sees
     * pendingValues and cleared half updated.
     */
    public final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    public final Lock readLock = rwLock.readLock();
    public final Lock writeLock = rwLock.writeLock();

    /**
     * Changes that were applied but may not be persisted yet; {@code ABSENT_VALUE} marks a removed key.
     *
     * @see #readLock
     * @see #writeLock
     * @see Editor#clear()
     */
    public final Map<String, Object> pendingValues = new HashMap<>();

    /**
     * <ul><li>
     * If true, delegate should not be read for any value except in pendingValues
     * </li><li>
     * Otherwise, pendingValues and delegate must be merged when getting any value.
     * </li></ul>
     *
     * @see #readLock
     * @see #writeLock
     * @see Editor#clear()
     */
    public boolean cleared;

    /**
     * Normally reached through CACHE. A second wrapper built directly on the same preferences
     * would have its own pendingValues, and other wrappers could not see its edits.
     */
    public AsyncSharedPreferences(@NonNull SharedPreferences basePreferences)
    {
        delegate = Preconditions.checkNotNull(basePreferences, "basePreferences can't be null");
    }

    /**
     * Example: two calls with the same context and name get the same SharedPreferences object, and
     * therefore the same wrapper from CACHE.
     */
    public static SharedPrefs openPreferences(
            @NonNull final Context context,
            @SuppressWarnings("SameParameterValue") @NonNull final String name,
            @SuppressWarnings("SameParameterValue") final int mode)
    {
        SharedPreferences preferences = context.getSharedPreferences(name, mode);
        return CACHE.getUnchecked(preferences);
    }

    /**
     * After a clear, only pendingValues counts. Otherwise a pending entry overrides the file, and
     * a pending ABSENT_VALUE means removed. Example: the file holds "a" and remove("a").apply()
     * runs; contains("a") is then false even before the background write ends.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public final boolean contains(String key)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                if (!pendingValues.containsKey(key)) return false;
                if (pendingValues.get(key) == ABSENT_VALUE) return false;
                return true;
            }
            else
            {
                if (!pendingValues.containsKey(key)) return delegate.contains(key);
                if (pendingValues.get(key) == ABSENT_VALUE) return false;
                return true;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Without a clear, it starts from a copy of the file's contents and overlays the pending
     * entries; either way keys marked ABSENT_VALUE are dropped. The caller always gets a new map.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public final Map<String, ?> getAll()
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                Map<String, Object> result = new HashMap<>(pendingValues);
                result.values().removeAll(Collections.singleton(ABSENT_VALUE));
                return result;
            }
            else
            {
                Map<String, Object> result = new HashMap<>((Map) delegate.getAll());

                for (Map.Entry<String, Object> entry : pendingValues.entrySet())
                {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value == ABSENT_VALUE)
                    {
                        result.remove(key);
                    }
                    else
                    {
                        result.put(key, value);
                    }
                }

                return result;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Same lookup order as contains. The cast throws ClassCastException when the key holds another
     * type, e.g. putInt("k", 1) followed by getBoolean("k", false).
     */
    @Override
    public final boolean getBoolean(String key, boolean defValue)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT_VALUE ? (Boolean) pendingValues.get(key) : defValue;
            }
            else
            {
                if (pendingValues.containsKey(key))
                {
                    Object value = pendingValues.get(key);
                    if (value == ABSENT_VALUE)
                    {
                        return defValue;
                    }
                    else
                    {
                        return (Boolean) value;
                    }
                }
                else
                {
                    return delegate.getBoolean(key, defValue);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Same lookup as getBoolean, with the pending value cast to Float.
     */
    @Override
    public final float getFloat(String key, float defValue)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT_VALUE ? (Float) pendingValues.get(key) : defValue;
            }
            else
            {
                if (pendingValues.containsKey(key))
                {
                    Object value = pendingValues.get(key);
                    if (value == ABSENT_VALUE)
                    {
                        return defValue;
                    }
                    else
                    {
                        return (Float) value;
                    }
                }
                else
                {
                    return delegate.getFloat(key, defValue);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Same lookup as getBoolean, with the pending value cast to Integer.
     */
    @Override
    public final int getInt(String key, int defValue)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT_VALUE ? (Integer) pendingValues.get(key) : defValue;
            }
            else
            {
                if (pendingValues.containsKey(key))
                {
                    Object value = pendingValues.get(key);
                    if (value == ABSENT_VALUE)
                    {
                        return defValue;
                    }
                    else
                    {
                        return (Integer) value;
                    }
                }
                else
                {
                    return delegate.getInt(key, defValue);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Same lookup as getBoolean, with the pending value cast to Long.
     */
    @Override
    public final long getLong(String key, long defValue)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT_VALUE ? (Long) pendingValues.get(key) : defValue;
            }
            else
            {
                if (pendingValues.containsKey(key))
                {
                    Object value = pendingValues.get(key);
                    if (value == ABSENT_VALUE)
                    {
                        return defValue;
                    }
                    else
                    {
                        return (Long) value;
                    }
                }
                else
                {
                    return delegate.getLong(key, defValue);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * putString with null stores ABSENT_VALUE, so such a key reads back as defValue here.
     */
    @Override
    public final String getString(String key, String defValue)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT_VALUE ? (String) pendingValues.get(key) : defValue;
            }
            else
            {
                if (pendingValues.containsKey(key))
                {
                    Object value = pendingValues.get(key);
                    if (value == ABSENT_VALUE)
                    {
                        return defValue;
                    }
                    else
                    {
                        return (String) value;
                    }
                }
                else
                {
                    return delegate.getString(key, defValue);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Sets stored by putStringSet are immutable copies, so a caller cannot change pending state
     * through the returned set.
     */
    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues)
    {
        readLock.lock();
        try
        {
            if (cleared)
            {
                //noinspection unchecked
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT_VALUE ? (Set<String>) pendingValues.get(key) : defValues;
            }
            else
            {
                if (pendingValues.containsKey(key))
                {
                    Object value = pendingValues.get(key);

                    if (value == ABSENT_VALUE)
                    {
                        return defValues;
                    }
                    else
                    {
                        //noinspection unchecked
                        return (Set<String>) value;
                    }
                }
                else
                {
                    return delegate.getStringSet(key, defValues);
                }
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Each call returns a fresh editor whose changes stay private to it until apply or commit.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public final Editor edit()
    {
        return new AsyncEditor();
    }

    /**
     * Listeners are not supported, so both registering and unregistering throw.
     */
    @Override
    public final void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Buffers changes under editLock. Its cleared flag is separate from the outer one and reaches
     * the outer one only when a commit runs.
     */
    public final class AsyncEditor implements Editor
    {
        /**
         * Guards pendingChanges and this editor's cleared flag against puts from other threads.
         */
        public final Object editLock = new Object();

        public final Map<String, Object> pendingChanges = new HashMap<>();
        public boolean cleared;

        /**
         * Publishes the changes to readers at once and leaves the disk write running; the future
         * and its result are dropped.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @SuppressLint("CommitPrefEdits")
        @Override
        public void apply()
        {
            commitChanges();
        }

        /**
         * Only marks the clear. At commit it is applied before this editor's puts whatever the
         * call order, so putInt("a", 1).clear().apply() keeps a=1 and drops everything else.
         */
        @NonNull
        @Override
        public Editor clear()
        {
            synchronized (editLock)
            {
                cleared = true;
                return this;
            }
        }

        @NonNull
        @Override
        public Editor putBoolean(String key, boolean value)
        {
            synchronized (editLock)
            {
                pendingChanges.put(key, value);
                return this;
            }
        }

        /**
         * Publishes the changes like apply, then passes the background future to Futures.getUnchecked and
         * returns that value. CommitCallable turns a failed write into false.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        @Override
        public boolean commit()
        {
            return Futures.getUnchecked(commitChanges());
        }

        /**
         * Takes the outer write lock first and editLock second. Any other code that needs both
         * must take them in this order.
         */
        @SuppressLint("CommitPrefEdits")
        public final ListenableFuture<Boolean> commitChanges()
        {
            boolean isCleared;
            final ImmutableMap<String, Object> snapshot;
            final ListenableFutureTask<Boolean> future;

            writeLock.lock();
            try
            {
                synchronized (editLock)
                {
                    isCleared = this.cleared;
                    // The outer clear runs before the puts, so keys put in this same editor
                    // survive it. Resetting the editor's flag keeps a reused editor from clearing
                    // again.
                    if (isCleared)
                    {
                        AsyncSharedPreferences.this.pendingValues.clear();
                        AsyncSharedPreferences.this.cleared = true;

                        this.cleared = false;
                    }

                    // The background task gets an immutable snapshot, so later puts into
                    // pendingChanges cannot change what gets written.
                    snapshot = ImmutableMap.copyOf(pendingChanges);
                    AsyncSharedPreferences.this.pendingValues.putAll(snapshot);

                    // Emptying the buffer means a second commit of the same editor sends only the
                    // changes made since the first.
                    pendingChanges.clear();
                }

                // The task is queued before the lock is released, so the disk writes run in the
                // order the commits were published.
                future = ListenableFutureTask.create(new CommitCallable(delegate, isCleared, snapshot));
                EXECUTOR.execute(future);
            }
            finally
            {
                writeLock.unlock();
            }

            return future;
        }

        @NonNull
        @Override
        public Editor putFloat(String key, float value)
        {
            synchronized (editLock)
            {
                pendingChanges.put(key, value);
                return this;
            }
        }

        @NonNull
        @Override
        public Editor putInt(String key, int value)
        {
            synchronized (editLock)
            {
                pendingChanges.put(key, value);
                return this;
            }
        }

        @NonNull
        @Override
        public Editor putLong(String key, long value)
        {
            synchronized (editLock)
            {
                pendingChanges.put(key, value);
                return this;
            }
        }

        @NonNull
        @Override
        public Editor putString(String key, String value)
        {
            synchronized (editLock)
            {
                // Null means removal, which turns into Editor.remove on the background write.
                pendingChanges.put(key, value != null ? value : ABSENT_VALUE);
                return this;
            }
        }

        @NonNull
        @Override
        public Editor putStringSet(String key, Set<String> values)
        {
            synchronized (editLock)
            {
                // The set is copied, so later changes to the caller's set reach neither the
                // pending nor the written values. Null means removal.
                pendingChanges.put(key, values != null ? ImmutableSet.copyOf(values) : ABSENT_VALUE);
            }
            return this;
        }

        @NonNull
        @Override
        public Editor remove(@NonNull String key)
        {
            synchronized (editLock)
            {
                // Removal is recorded as ABSENT_VALUE. It hides the file's value from readers at
                // once and becomes Editor.remove on the background write.
                pendingChanges.put(key, ABSENT_VALUE);
                return this;
            }
        }
    }

    /**
     * Replays one commit on the wrapped preferences: an optional clear first, then every change,
     * all through a single platform editor.
     */
    public static final class CommitCallable implements Callable<Boolean>
    {
        /**
         * Preferences the changes are committed to.
         */
        public final SharedPreferences preferences;
        /**
         * True when the editor was cleared, so the file is emptied before the changes are written.
         */
        public final boolean clearFirst;
        /**
         * The snapshot from commitChanges, with ABSENT_VALUE for removed keys.
         */
        public final Map<String, Object> changes;

        public CommitCallable(
                @NonNull final SharedPreferences preferences,
                final boolean clearFirst,
                @NonNull final Map<String, Object> changes)
        {
            this.preferences = preferences;
            this.clearFirst = clearFirst;
            this.changes = changes;
        }

        /**
         * Dispatches on the runtime type of the value, testing the sentinel first. The editor's
         * put methods store only these types, so the AssertionError is reached only by a value of
         * some other type.
         */
        public static void applyChange(SharedPreferences.Editor committee, Map.Entry<String, Object> change)
        {
            String key = change.getKey();
            Object value = change.getValue();

            if (value == ABSENT_VALUE)
            {
                committee.remove(key);
            }
            else if (value instanceof String)
            {
                committee.putString(key, (String) value);
            }
            else if (value instanceof Set<?>)
            {
                //noinspection unchecked
                committee.putStringSet(key, (Set<String>) value);
            }
            else if (value instanceof Integer)
            {
                committee.putInt(key, (Integer) value);
            }
            else if (value instanceof Long)
            {
                committee.putLong(key, (Long) value);
            }
            else if (value instanceof Float)
            {
                committee.putFloat(key, (Float) value);
            }
            else if (value instanceof Boolean)
            {
                committee.putBoolean(key, (Boolean) value);
            }
            else
            {
                throw new AssertionError();
            }
        }

        /**
         * Catches every Throwable, logs it and returns false, so the future always completes with
         * a value and commit() sees false rather than an exception.
         */
        @Override
        public Boolean call()
        {
            try
            {
                return commitChanges();
            }
            catch (Throwable e)
            {
                Logger.error("AsyncSharedPreferences", "CommitCallable#call()", e);
                return false;
            }
        }

        /**
         * Uses the synchronous commit and returns its success flag. This runs on an EXECUTOR
         * thread, not the caller's.
         */
        @SuppressLint("CommitPrefEdits")
        public final boolean commitChanges()
        {
            SharedPreferences.Editor committee = preferences.edit();

            // The clear goes first on the same editor, so the changes applied below are kept,
            // matching the order used at commit time.
            if (clearFirst)
            {
                committee.clear();
            }

            for (Map.Entry<String, Object> change : changes.entrySet())
            {
                applyChange(committee, change);
            }

            //noinspection ConstantConditions
            return committee.commit();
        }
    }
}
