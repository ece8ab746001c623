/*
 * Caches the first value a wrapped Provider returns, using double-checked locking on volatile
 * fields, and then drops the delegate so it can be collected.
 */
package injection;

public final class DoubleCheck<T> implements javax.inject.Provider<T> {

    /**
     * Sentinel used instead of null, so a delegate that returns null still has its result cached.
     */
    private static final Object uninitialized = new Object();

    private volatile javax.inject.Provider<T> delegate;
    private volatile Object cachedValue = uninitialized;

    private DoubleCheck(javax.inject.Provider<T> delegate) {
        this.delegate = delegate;
    }

    public static <P extends javax.inject.Provider<T>, T> javax.inject.Provider<T> of(P delegate) {
        java.util.Objects.requireNonNull(delegate);
        // A provider that already caches is returned as is, so wrapping twice adds no second lock
        // layer.
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck<>(delegate);
    }

    public static Object assertSameResult(Object currentInstance, Object newInstance) {
        // Returns the new instance, or throws if a different instance was already cached.
        if (currentInstance != uninitialized) {
            if (currentInstance != newInstance) {
                throw new IllegalStateException(
                        "Scoped provider was invoked recursively returning different results: "
                                + currentInstance
                                + " & "
                                + newInstance
                                + ". This is likely due to a circular dependency.");
            }
        }
        return newInstance;
    }

    @Override
    public T get() {
        Object result = cachedValue;
        if (result == uninitialized) {
            synchronized (this) {
                // Re-read under the lock: another thread may have stored the value while this one
                // waited.
                result = cachedValue;
                if (result == uninitialized) {
                    result = delegate.get();
                    // cachedValue is read again because delegate.get() may re-enter get() on this
                    // same instance, which the reentrant lock allows, and store its own result
                    // first.
                    cachedValue = assertSameResult(cachedValue, result);
                    delegate = null; // release reference to delegate
                }
            }
        }
        return (T) result;
    }
}
