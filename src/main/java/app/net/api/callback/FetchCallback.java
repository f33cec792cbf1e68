/*
 * Generic callback that passes the original request to both outcomes.
 */
package app.net.api.callback;

/**
 * 异步调用的结果回调，在工作线程上回调
 */
public interface FetchCallback<Q, R> {
    void onSuccess(Q request, R response);

    void onFailure(Q request, Exception e);
}
