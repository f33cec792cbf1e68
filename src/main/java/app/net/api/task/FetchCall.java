/*
 * Generic call handle whose single operation is a no-argument cancel.
 */
package app.net.api.task;

/**
 * 一次异步调用；cancel 之后不再回调
 */
public interface FetchCall<T> {
    void cancel();
}
