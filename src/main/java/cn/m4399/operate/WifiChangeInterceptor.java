/*
 * Acts as one link in an interceptor chain. A request that does not ask for a Wi-Fi switch passes
 * straight to the next link. A request that does ask first waits for a network from
 * NetworkRequester, is bound to it, and only then continues. setNext must be called while the
 * chain is built so that proceedWithNext has somewhere to forward. Results flow back through a
 * wrapping NetCallback.
 */
package cn.m4399.operate;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

public class WifiChangeInterceptor implements Interceptor {
    private Interceptor next;

    @Override
    public void intercept(final NetRequest request, final NetCallback callback,
                          final RequestOptions options) {
        if (!request.needsWifiSwitch()) {
            proceedWithNext(request, callback, options);
            return;
        }
        final NetworkRequester requester = NetworkRequester.getInstance(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The AtomicBoolean belongs to this listener instance, so each intercepted request
            // gets its own first-callback guard.
            requester.requestNetwork(new NetworkRequester.Listener() {
                private final AtomicBoolean invoked = new AtomicBoolean(false);

                @Override
                public void onAvailable(final Network network, final ConnectivityManager.NetworkCallback networkCallback) {
                    // 只处理第一次回调
                    if (!invoked.getAndSet(true)) {
                        // Work after a network arrives runs as a TaskRunner task carrying the
                        // request options, rather than inside the listener callback itself.
                        TaskRunner.execute(new TaskRunner.Task(null, options) {
                            @Override
                            protected void onExecute() {
                                if (null != network) {
                                    CmccLog.debug("WifiChangeInterceptor", "onAvailable");
                                    request.bindNetwork(network);
                                    proceedWithNext(request, callback, options);
                                } else {
                                    // A null network fails the request with the same error code
                                    // used on devices below Lollipop.
                                    NetError error = NetError.create(102508);
                                    callback.onError(error);
                                }
                                // The network callback is unregistered in both branches, after the
                                // request has been handed on or failed, so the requester stops
                                // delivering networks for this request.
                                requester.unregister(networkCallback);
                            }
                        });

                    }
                }
            });
        } else {
            CmccLog.error("WifiChangeInterceptor", "低版本不在支持wifi切换");
            callback.onError(NetError.create(102508));
        }
    }

    public void setNext(Interceptor next) {
        this.next = next;
    }

    public void proceedWithNext(NetRequest request, final NetCallback callback,
                                RequestOptions options) {
        if (next != null) {
            // Wraps the caller's callback so that the next interceptor's error or success is
            // passed back unchanged.
            next.intercept(request, new NetCallback() {
                @Override
                public void onError(NetError error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    callback.onSuccess(response);
                }
            }, options);
        }
    }


}
