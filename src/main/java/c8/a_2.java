/*
 * Wraps a provider so that its value is computed once and then cached. The first get() runs the
 * wrapped provider under a lock, stores the result in b and drops the delegate, and later calls
 * return b without locking.
 */
package c8;

import com.google.common.base.Preconditions;

import javax.inject.Provider;

public final class a_2 implements Provider {
    public static final Object c = new Object();
    public volatile Provider a;
    public volatile Object b = c;

    public a_2(Provider delegate) {
        this.a = delegate;
    }

    // Double-checked locking: the delegate is invoked at most once and then released.
    @Override
    public Object get() {
        Object result = this.b;
        if (result == c) {
            synchronized (this) {
                result = this.b;
                if (result == c) {
                    result = this.a.get();
                    this.b = b(this.b, result);
                    this.a = null;
                }
            }
        }
        return result;
    }

    public static Provider a(Provider provider) {
        Preconditions.checkNotNull(provider);
        if (provider instanceof a_2) {
            // An instance that already caches is returned as is, so wrapping it twice adds no
            // second layer.
            return provider;
        }
        return new a_2(provider);
    }

    public static Object b(Object previous, Object newInstance) {
        // This throws only if a nested call already stored a value (b is no longer the sentinel c)
        // and that value differs from the one just computed.
        if (previous != c && previous != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + previous + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }
}
