package cn.m4399.operate;

/**
 * The outcome of a request that went through the HTTP interceptors.
 */
public interface InterceptCallback {
    void onSuccess(HttpResponse response);

    void onFailure(HttpError error);
}
