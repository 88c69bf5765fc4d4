/*
 * Wraps a provider so that its value is computed once and then cached. The first get() runs the
 * wrapped provider under a lock, stores the result in instance and drops the delegate, and later
 * calls return it without locking.
 */
package c8;

import com.google.common.base.Preconditions;

import javax.inject.Provider;

public final class DoubleCheck implements Provider {
    public static final Object UNINITIALIZED = new Object();
    public volatile Provider provider;
    public volatile Object instance = UNINITIALIZED;

    public DoubleCheck(Provider delegate) {
        this.provider = delegate;
    }

    // Double-checked locking: the delegate is invoked at most once and then released.
    @Override
    public Object get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    this.instance = reentrantCheck(this.instance, result);
                    this.provider = null;
                }
            }
        }
        return result;
    }

    public static Provider provider(Provider provider) {
        Preconditions.checkNotNull(provider);
        if (provider instanceof DoubleCheck) {
            // An instance that already caches is returned as is, so wrapping it twice adds no
            // second layer.
            return provider;
        }
        return new DoubleCheck(provider);
    }

    public static Object reentrantCheck(Object previous, Object newInstance) {
        // This throws only if a nested call already stored a value (instance is no longer the
        // sentinel UNINITIALIZED) and that value differs from the one just computed.
        if (previous != UNINITIALIZED && previous != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + previous + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }
}
