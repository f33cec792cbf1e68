/*
 * Drives an in-app WebView's navigation and failure handling. It sends sms, tel, mailto and .apk
 * links to system intents or a downloader, and lets registered UrlLoadingHandler interceptors take
 * over URLs they accept. Load failures and 30-second stalls become a readable message passed to
 * the view's loadListener. onPageStarted records currentUrl and arms the PageTimeoutTask,
 * onPageFinished disarms it, and the task acts only if the page it was armed for is still current.
 * Network and HTTP errors are also reported through NetworkBootstrap settings, and SSL errors
 * either proceed silently or ask the user through a dialog.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.Logger;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.DownloadHandler;
import cn.m4399.operate.support.network.NetworkBootstrap;

public class BrowserWebViewClient extends WebViewClient {
    private static final long TIMEOUT_MS = 30 * 1000;
    private AlWebView webView;
    private Context context;
    /**
     * Set by onPageStarted and read by the timeout task to tell whether the page it is watching is
     * still the one loading.
     */
    volatile String currentUrl;
    private PageTimeoutTask timeoutTask;
    private UrlLoadingHandler[] interceptors;
    /**
     * Holds what the matching interceptor returned; once true, handleInterceptors skips all
     * interceptors until setInterceptors installs a new set.
     */
    private boolean handled;
    /**
     * When true, the API 23+ error callback drops four common Chromium net error descriptions
     * instead of blanking the page and notifying the listener.
     */
    boolean ignoreKnownErrors = true;

    private class PageTimeoutTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private String pendingUrl;

        /**
         * Clears pendingUrl so a run already queued returns early, and removes every callback and
         * message queued on this handler.
         */
        void cancel() {
            pendingUrl = "";
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Restarts the 30-second countdown for url; any earlier countdown is removed first, so
         * only the most recently started page is watched.
         */
        void schedule(String url) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask.pendingUrl = url;
            handler.postDelayed(timeoutTask, TIMEOUT_MS);
        }

        /**
         * Runs 30 s after schedule; an empty pendingUrl means the page finished or the task was
         * cancelled, and a mismatch with currentUrl means another page has started since.
         */
        @Override
        public void run() {
            // Warn the host while the target page hasn't been loaded finished in time
            if (TextUtils.isEmpty(pendingUrl) || !pendingUrl.equals(currentUrl)) return;
            // Without a loadListener the timeout is ignored and loading continues.
            if (webView.loadListener != null) {
                webView.stopLoading();
                webView.loadListener.onResult2(pendingUrl, ResourceIds.getString(ResourceIds
                        .getId("m4399_network_error_timeout")));
            }
        }
    }

    protected BrowserWebViewClient(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        timeoutTask = new PageTimeoutTask();
    }

    /**
     * Checks connectivity first, then the upper-cased error text; e.g. with a working network
     * "net::ERR_TIMED_OUT" yields the timeout string, while "net::ERR_INTERNET_DISCONNECTED"
     * yields the no-connection string whatever connectivity reports.
     */
    private String toNetworkErrorMessage(String description) {
        int id;
        if (!AppCheck.isNetworkAvailable() || description.toUpperCase().contains
                ("INTERNET_DISCONNECTED")) {
            id = ResourceIds.getId("m4399_network_error_no_connection");
        } else if (description.toUpperCase().contains("TIMED_OUT")) {
            id = ResourceIds.getId("m4399_network_error_timeout");
        } else {
            id = ResourceIds.getId("m4399_network_error_normal");
        }
        return ResourceIds.getString(id);
    }

    /**
     * Any URL ending in .apk is claimed: the page load stops and the view's own downloader, or a
     * new DownloadHandler if none is set, fetches the file.
     */
    private boolean handleApkDownload(WebView view, String url) {
        if (url.endsWith(".apk")) {
            view.stopLoading();
            DownloadHandler downloader = webView.downloader == null ?
                    new DownloadHandler() : webView.downloader;
            downloader.startDownload(url);
            return true;
        }
        return false;
    }

    /**
     * For "sms:12345" the part after the first colon becomes the smsto: target; the return value
     * is whether an activity launched, so a failed launch lets later handlers see the URL.
     */
    private boolean handleSms(String url) {
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            String number = url.split(":")[1];
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + number));
            return AppNavigator.startActivitySafely(intent);
        }
        return false;
    }

    /**
     * Asks each non-null interceptor in array order; the first whose shouldOverrideUrl accepts the
     * URL stops the load, cancels the timeout and takes over, and the URL counts as claimed even
     * if that interceptor's shouldOverrideUrlLoading returns false.
     */
    private boolean handleInterceptors(WebView view, String url) {
        if (interceptors != null && interceptors.length > 0 && !handled) {
            for (UrlLoadingHandler interceptor : interceptors) {
                if (interceptor != null && interceptor.shouldOverrideUrl(url)) {
                    view.stopLoading();
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    handled = interceptor.shouldOverrideUrlLoading(view, url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike handleSms and handleTel, a mailto link is claimed whether or not the launch works; a
     * failed launch shows an unsupported-scheme toast instead of letting the WebView try the URL.
     */
    private boolean handleMailto(String url) {
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            if (!AppNavigator.startActivitySafely(intent)) {
                AppNavigator.showToast(ResourceIds
                        .getId("m4399_webview_unsupported_scheme"));
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the dialer with the tel URL; returns false when no activity launched, so the URL falls
     * through to the remaining handlers.
     */
    private boolean handleTel(String url) {
        boolean handled = false;
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            handled = AppNavigator.startActivitySafely(intent);
        }
        return handled;
    }

    /**
     * Cancels any pending timeout and drops the view, context and interceptors held by this
     * client.
     */
    void release() {
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        webView = null;
        this.context = null;
    }

    /**
     * Replaces the interceptor set and clears handled so the new interceptors are consulted again.
     */
    void setInterceptors(UrlLoadingHandler... interceptors) {
        this.interceptors = interceptors;
        handled = false;
    }

    /**
     * Turns image loading back on if it was off, disarms the timeout by clearing pendingUrl, and
     * focuses the view.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.verbose("++++++  onPageFinished: %s", url);
        // 页面加载完全后再自动加载图片
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        // Page is completely loaded
        if (null != timeoutTask) timeoutTask.pendingUrl = "";
        // Make page focusing.
        view.requestFocus();
        // Clear history loading while loading given entry url.
        if (url.equals(webView.entryUrl)) {
            // Clearing history on reaching entryUrl means back navigation cannot return to pages
            // shown before the entry page.
            view.clearHistory();
        }
    }

    /**
     * Records the URL before interceptors run; only a page no interceptor claims gets a 30-second
     * timeout.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.verbose(">>>>>>  onPageStarted : %s", url);
        currentUrl = url;
        if (handleInterceptors(view, url)) return;
        // Start timeout monitoring
        if (null != timeoutTask) timeoutTask.schedule(url);
    }

    /**
     * Legacy error callback, acted on only below API 23 while the newer overload acts only from 23
     * up, so an error is not processed twice.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.verbose("=====-  onReceivedError: %s, %s, %d", description, failingUrl,
                    errorCode);
            // An interceptor that accepts the failing URL takes over, and the error is neither
            // reported nor shown.
            if (handleInterceptors(view, failingUrl)) return;
            NetworkBootstrap.getSettings().reportOk(failingUrl, errorCode);
            if (null != webView.loadListener) {
                // Replaces the browser's own error page with a blank page before handing a
                // readable message to the listener.
                view.loadUrl("about:blank");
                webView.loadListener
                        .onResult2(failingUrl, toNetworkErrorMessage(description));
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String failingUrl = request.getUrl().toString();
            String description = error.getDescription().toString();
            int errorCode = error.getErrorCode();
            Logger.verbose("======  onReceivedError: %s, %s, %d", description, failingUrl,
                    errorCode);
            // An interceptor that accepts the failing URL takes over, and the error is neither
            // reported nor shown.
            if (handleInterceptors(view, failingUrl)) return;
            // 过滤掉常见错误，并不加载空白页面
            if (ignoreKnownErrors
                && (description.equals("net::ERR_FAILED")
                    || description.equals("net::ERR_NAME_NOT_RESOLVED")
                    || description.equals("net::ERR_CONNECTION_ABORTED")
                    || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
                return;
            }
            // Only main-frame failures blank the page and notify the listener, so a failed image
            // or script does not replace the page.
            if (null != webView.loadListener && request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webView.loadListener.onResult2(failingUrl, toNetworkErrorMessage(description));
            }
            // Reported for every failure not filtered out above, main frame or not.
            NetworkBootstrap.getSettings().reportOk(failingUrl, errorCode);
        }
    }

    /**
     * HTTP status errors are only reported, never shown; the page keeps whatever the server sent.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            int code = errorResponse.getStatusCode();
            Logger.verbose("======  onReceivedHttpError: %s, %s, %s", url,
                    request.getRequestHeaders(), code);
            NetworkBootstrap.getSettings().reportHttpError(url, code);
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * With the SDK option ignoreSslError set, the certificate error is accepted without asking;
     * otherwise the user decides through a dialog.
     */
    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                   SslError error) {
        if (OperateSdk2.getOptions().ignoreSslError) {
            handler.proceed();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle
                    (ResourceIds.getId("m4399_webview_ssl_error_title")).setMessage
                    (ResourceIds.getId("m4399_webview_ssl_error_message"))
                    .setPositiveButton
                            (ResourceIds.getId("m4399_action_goon"), new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int w) {
                                            handler.proceed();
                                            d.dismiss();
                                        }
                                    })
                    .setNegativeButton
                            (ResourceIds.getId("m4399_action_cancel"), new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int w) {
                                            handler.cancel();
                                            d.dismiss();
                                        }
                                    }).create();
            // Dismissing the dialog with back cancels rather than proceeds, so the pending request
            // still gets an answer.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    handler.cancel();
                }
            });
            dialog.show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Runs the chain sms, tel, mailto, apk, then interceptors; the first handler returning
        // true stops the chain and keeps the WebView from loading the URL.
        if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            Logger.verbose("++++++  shouldOverrideUrlLoading: %s", url);
            return handleSms(url) || handleTel(url) || handleMailto(url)
                    || handleApkDownload(view, url) || handleInterceptors(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * String overload with the same handler order; a URL no handler claims gets the default
     * behaviour.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.verbose("******  shouldOverrideUrlLoading: %s", url);
        return handleSms(url) || handleTel(url) || handleMailto(url)
                || handleApkDownload(view, url) || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }
}
