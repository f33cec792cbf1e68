/*
 * Wraps the next HTTP interceptor so that failed requests are retried and redirects are followed
 * before the caller's callback hears anything. proceed installs a wrapping callback and forwards
 * the request to next. Each success is checked for a redirect or for a follow-up URL pending in
 * the RedirectHandler. Any resulting request is fed back through proceed, which loops until there
 * is a plain success, retries run out, or a request can no longer proceed.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/** 请求重试和跳转 */
public class RetryAndRedirectInterceptor implements HttpInterceptor {
    private HttpInterceptor next;
    private final RedirectHandler redirector = new RedirectHandler();
    private InterceptCallback chainCallback;

    @Override
    public void intercept(HttpRequest request, InterceptCallback callback, InterceptorChain chain) {
        proceed(request, callback, chain);
    }

    public void setNext(HttpInterceptor next) {
        this.next = next;
    }

    public void proceed(
            final HttpRequest request,
            final InterceptCallback callback,
            final InterceptorChain chain
    ) {
        if (next != null) {
            // 自定义了 callback 以决定是否跳转
            chainCallback = new InterceptCallback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    HttpRequest next;
                    if (response.isRedirect()) {
                        next = redirector.createRedirect(request, response, chain);
                    } else if (TextUtils.isEmpty(redirector.getPendingUrl())) {
                        callback.onSuccess(response);
                        return;
                    } else {
                        next = redirector.createFollowUp(request, response, chain);
                    }

                    proceed(next, callback, chain);
                }

                // 请求失败，尝试重试
                @Override
                public void onFailure(HttpError error) {
                    if (request.shouldRetry()) {
                        CmccLog.error(
                                "RetryAndRedirectInterceptor",
                                "retry: " + request.getRetryCount()
                        );
                        proceed(request, callback, chain);
                    } else {
                        // 没有重试，直接报错
                        callback.onFailure(error);
                    }
                }
            };

            // When canProceed is false, the caller gets HttpError 200025 and no request is
            // forwarded.
            if (request.canProceed()) {
                next.intercept(request, chainCallback, chain);
            } else {
                callback.onFailure(HttpError.of(200025));
            }
        }
    }
}
