package cn.m4399.operate;

abstract class TimedCache2<T> {
    protected final static int DEFAULT_TIMEOUT_MS = 30 * 1000;

    final long validityMs;
    volatile T value;
    long timestamp;

    public TimedCache2(long ms) {
        validityMs = ms;
    }

    protected boolean needsRefresh() {
        // A value is stale when it is absent or older than validityMs; with DEFAULT_TIMEOUT_MS
        // that is 30000 ms. This class never updates timestamp, so whoever stores value must set
        // it.
        return null == value || (System.currentTimeMillis() - timestamp) > validityMs;
    }

    public void clear() {
        // Clearing the value makes the next needsRefresh() return true.
        value = null;
    }
}
