package cn.m4399.operate;

/**
 * One step of the request chain: it handles the request and hands it on to the next step, or
 * answers the callback itself.
 */
public interface Interceptor {
    void intercept(NetRequest request, NetCallback callback, RequestOptions options);
}
