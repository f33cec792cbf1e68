package cn.m4399.operate;

public abstract class TimedCache<T> {
    protected final static int DEFAULT_TIMEOUT_MS = 30 * 1000;

    final long validityMs;
    volatile T value;
    long timestamp;

    public TimedCache(long ms) {
        validityMs = ms;
    }

    protected boolean needsRefresh() {
        // A value is stale when it is absent or older than validityMs; with DEFAULT_TIMEOUT_MS
        // that is 30000 ms. get() sets timestamp when it loads; whoever else stores value must set
        // it.
        return null == value || (System.currentTimeMillis() - timestamp) > validityMs;
    }

    /**
     * Returns the value, loaded again through fetch() once it is stale.
     */
    public T get() {
        if (needsRefresh()) {
            value = fetch();
            timestamp = System.currentTimeMillis();
        }
        return value;
    }

    /**
     * Loads a fresh value for get(). CachedLoader loads asynchronously instead and keeps this
     * default, which returns the current value.
     */
    protected T fetch() {
        return value;
    }

    public void clear() {
        // Clearing the value makes the next needsRefresh() return true.
        value = null;
    }
}
