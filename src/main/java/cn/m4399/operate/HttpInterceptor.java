package cn.m4399.operate;

/**
 * One step of the HTTP request chain: it handles the request and hands it on to the next step, or
 * answers the callback itself.
 */
public interface HttpInterceptor {
    void intercept(HttpRequest request, InterceptCallback callback, InterceptorChain chain);
}
