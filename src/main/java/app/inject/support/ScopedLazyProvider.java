/*
 * Caches the first value a wrapped provider returns and hands that same value back on every later
 * call, for callers using it as either a Provider or a Lazy, with double-checked locking on a
 * volatile field so the delegate runs once.
 */
package app.inject.support;

import dagger.Lazy;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScopedLazyProvider<T> implements Provider<T>, Lazy<T> {

    /**
     * A private sentinel marks the empty state, so even a null result from the delegate is cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> delegate;

    private ScopedLazyProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> Provider<T> of(Provider<T> delegate) {
        Preconditions.checkNotNull(delegate);
        // An already wrapped provider is returned as is, avoiding a second layer of caching.
        if (delegate instanceof ScopedLazyProvider) {
            return delegate;
        }
        return new ScopedLazyProvider<T>(delegate);
    }

    @SuppressWarnings("unchecked") // cast only happens when result comes from the delegate
    @Override
    public T get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // The lock is reentrant, so the delegate may call back into get() and store a
                    // value first; a differing value throws.
                    final Object currentInstance = instance;
                    if (currentInstance != UNINITIALIZED && currentInstance != result) {
                        throw new IllegalStateException(
                                "Scoped provider was invoked recursively returning "
                                        + "different results: "
                                        + currentInstance
                                        + " & "
                                        + result
                                        + ". "
                                        + "This is likely due to a circular dependency.");
                    }
                    instance = result;
                    // Null out the reference to the provider.
                    delegate = null;
                }
            }
        }
        return (T) result;
    }
}
