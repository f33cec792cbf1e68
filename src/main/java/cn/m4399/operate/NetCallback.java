package cn.m4399.operate;

/**
 * The outcome of a request that went through the interceptors.
 */
public interface NetCallback {
    void onError(NetError error);

    void onSuccess(HttpResponse response);
}
