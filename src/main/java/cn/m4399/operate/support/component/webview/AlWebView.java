/*
 * Wraps a system WebView inflated from a support layout and sets it up for scripted pages. Most
 * loads go through NetworkBootstrap URL resolution, and the resolved address is kept as entryUrl.
 * Loads pass a KeyValueListener and URL interceptors to the BrowserWebViewClient. The nested
 * WebViewChromeClient reads the listener, entryUrl and progressStyle to drive the progress view
 * and to turn error-page titles into callbacks. Treat reset, which runs on detach, as final: it
 * nulls the browser client that the load methods and isOnEntryHost dereference.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.network.NetworkBootstrap;
import cn.m4399.operate.KeyValueListener;
import cn.m4399.operate.DownloadHandler;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {

    public static final int PROGRESS_STYLE_BAR = 0;
    public static final int PROGRESS_STYLE_ICON = 1;
    public static final String PROGRESS_STYLE_KEY = "HtmlFragment.kEY_PROGRESS_STYLE";
    public static final String ABOUT_BLANK = "about:blank";
    private WebView webView;
    private BrowserWebViewClient webViewClient;
    /**
     * Read by WebViewChromeClient to report error pages; cleared by reset.
     */
    KeyValueListener loadListener;
    /**
     * Chooses between the animated bar and the icon in WebViewChromeClient.onProgressChanged,
     * taking effect at the next progress callback.
     */
    private int progressStyle = PROGRESS_STYLE_BAR;
    /**
     * Resolved address of the last load through loadUrl or the listener-taking loaders;
     * loadUrlClearingHistory leaves it unchanged. Used for back checks, host checks and error
     * reports.
     */
    String entryUrl;
    DownloadHandler downloader;

    public AlWebView(Context context) {
        super(context);
        initView(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(ResourceIds.layout("m4399_ope_support_webview_layout"), this);
        initWebView();
    }

    private void initWebView() {
        webView = findViewById(ResourceIds.id("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only on key down, and only when there is history and a network
                // connection. Otherwise false lets the event pass on to the host.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && webView.canGoBack()
                        && AppCheck.isNetworkAvailable()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Kept in a field so the load methods can hand it interceptors and reset can release it.
        webViewClient = new BrowserWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);

        WebViewChromeClient chromeClient = new WebViewChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        configureSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Pages are always fetched from the network, never from the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(false);
        } else {
            settings.setLoadsImagesAutomatically(true);
        }

        // The SDK options' agent text is appended after the system default agent.
        appendUserAgent(OperateSdk2.getOptions().getUserAgent());
    }

    public void clearWebData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // CookieManager is a process-wide singleton, so this clears cookies for every WebView in
        // the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void evaluateJs(@NonNull String jsCode, @Nullable ValueCallback<String> callback) {
        webView.evaluateJavascript(jsCode, callback);
    }

    /**
     * @param url      Url
     * @param listener Listener
     */
    public void loadWithListener(String url,
                                 KeyValueListener listener,
                                 UrlLoadingHandler... urlLoadingHandlers) {
        // Listener and interceptors are set before loadUrl so that callbacks from this load
        // already see them. The empty map sends no extra headers.
        this.loadListener = listener;
        webViewClient.setInterceptors(urlLoadingHandlers);
        entryUrl = NetworkBootstrap.getSettings().resolveUrl(url);
        webView.loadUrl(entryUrl, new HashMap<String, String>());
    }

    public void loadUrlWithHeaders(String url, Map<String, String> extraHeaders,
                                   KeyValueListener listener, UrlLoadingHandler... urlLoadingHandlers) {
        entryUrl = NetworkBootstrap.getSettings().resolveUrl(url);
        this.loadListener = listener;
        webViewClient.setInterceptors(urlLoadingHandlers);
        webView.loadUrl(entryUrl, extraHeaders);
    }

    public void loadUrlWithOption(String url, Map<String, String> extraHeaders, boolean ignoreKnownErrors,
                                  KeyValueListener listener, UrlLoadingHandler... urlLoadingHandlers) {
        entryUrl = NetworkBootstrap.getSettings().resolveUrl(url);
        this.loadListener = listener;
        webViewClient.setInterceptors(urlLoadingHandlers);
        // The flag stays on the client for later loads too, since the other load methods leave it
        // as it is.
        webViewClient.ignoreKnownErrors = ignoreKnownErrors;
        webView.loadUrl(entryUrl, extraHeaders);
    }

    /**
     * @param methodName The the name of method will invoked in javascript.
     * @param allFormats The format args, such as: {1, "param-2"}; strings are quoted, null becomes undefined.
     */
    public void callJsMethod(String methodName, Object... allFormats) {
        StringBuilder params = new StringBuilder();
        String script;

        // A null or empty argument list yields a call with no arguments.
        if (allFormats == null || allFormats.length <= 0) {
            script = String.format("javascript:window.%s();", methodName);
        } else {
            // The integers and wrapped-string.
            for (Object param : allFormats) {
                // Example: callJsMethod("f", 1, "a'b", null) produces
                // javascript:window.f(1,'a\'b',undefined); non-strings are appended through their
                // toString.
                param = param == null
                        ? "undefined"
                        : !(param instanceof String) ? param : "'" + escapeJsString((String) param) + "'";
                if (params.length() > 0) {
                    // ',' as delimiter.
                    params.append(",");
                }
                params.append(param);
            }
            // Call js method.
            script = String.format("javascript:window.%s(%s);", methodName, params);
        }
        Logger.verbose("invoke js method: %s", script);
        webView.loadUrl(script);
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private static String escapeJsString(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; a\b' becomes a\\b\'.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public boolean canGoBackFrom(String url) {
        // Returns false on about:blank, which onReceivedTitle loads over error pages, and on the
        // entry page, so back never leaves the first page loaded. Otherwise it defers to the
        // WebView's history.
        return !url.equals(AlWebView.ABOUT_BLANK)
                && !url.equals(entryUrl)
                && webView.canGoBack();
    }

    public void enableMediaAutoplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    @NonNull
    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Whether the page started last is on the entry url's host. Unlike getUrl, it may be called
     * off the UI thread, as a page's script bridge is.
     */
    public boolean isOnEntryHost() {
        String url = webViewClient.currentUrl;
        // Compares hosts only, so two paths on the same host match and getHost ignores ports. No
        // page started yet gives false.
        return url != null && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(entryUrl).getHost());
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases the browser client and listener, so a re-attached view needs
        // setWebViewClient before loading again.
        reset();
    }

    public void setDownloader(DownloadHandler downloader) {
        // The same handler is also kept in the field for other classes in this package.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setWebChromeClient(WebChromeClient chromeClient) {
        // Replaces the built-in WebViewChromeClient. Progress display and error-title detection
        // continue only if the new client extends it.
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Update the web view client.
     *
     * @param webViewClient the {@link BrowserWebViewClient} or its sub-class instance.
     */
    public void setWebViewClient(BrowserWebViewClient webViewClient) {
        // Updating the field as well keeps interceptors, ignoreKnownErrors, isOnEntryHost and
        // reset working on the new client.
        this.webViewClient = webViewClient;
        webView.setWebViewClient(this.webViewClient);
    }

    public void setTransparentBackground() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void goBack() {
        webView.goBack();
    }

    public void loadUrl(String url) {
        // Keeps the current listener and interceptors.
        entryUrl = NetworkBootstrap.getSettings().resolveUrl(url);
        webView.loadUrl(entryUrl);
    }

    public void reset() {
        // Default clients go in first so the released client receives no further WebView
        // callbacks.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
        loadListener = null;
    }

    public void appendUserAgent(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends with a space, so a repeated call with the same text adds it twice. An empty base
        // agent becomes just the extra text.
        webView.getSettings().setUserAgentString(!TextUtils.isEmpty(userAgent)
                ? userAgent + " " + extra
                : extra);
    }

    public void pause() {
        webView.onPause();
    }

    public void loadUrlClearingHistory(String url) {
        // Loads the URL as given, without resolution and without updating entryUrl. It then clears
        // back history one second later, dropping earlier pages from back navigation.
        webView.loadUrl(url);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void resume() {
        webView.onResume();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public static class WebViewChromeClient extends WebChromeClient {

        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public WebViewChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmoothProgressBar progressBar =
                    mAlWebView.findViewById(ResourceIds.id("m4399_smooth_progress_bar"));
            // In icon style the bar is hidden on every update. While loading, the icon is shown
            // once and loaded with the progress color value; at 100 it is cleared and removed from
            // the WebView.
            if (mAlWebView.progressStyle == PROGRESS_STYLE_ICON) {
                progressBar.setVisibility(GONE);
                ImageView cpb = mAlWebView.findViewById(ResourceIds.id("m4399_id_iv_cpb"));
                if (cpb != null) {
                    if (newProgress < 100 && cpb.getVisibility() == GONE) {
                        cpb.setVisibility(VISIBLE);
                        ImageLoader.load(cpb,
                                ResourceIds.colorValue(ResourceIds.color("m4399_color_progress")), 0);
                    } else if (newProgress == 100) {
                        ImageLoader.clear(cpb);
                        view.removeView(cpb);
                    }
                }
            } else {
                // Bar style: changeProgress animates forward and hides the bar when progress
                // reaches its max, ignoring values not above the bar's current progress.
                progressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Listen to error page.
            Logger.verbose("onReceivedTitle: %s, %s", title, mAlWebView.entryUrl);
            KeyValueListener listener = mAlWebView.loadListener;
            if (listener == null || title == null) {
                return;
            }

            // Any configured error title found inside the page title replaces the page with
            // about:blank and reports the entry URL and title. Each matching entry triggers its
            // own blank load and callback.
            for (String error : errorTitles()) {
                if (title.contains(error)) {
                    // Replace the web view default error page with a blank page.
                    view.loadUrl(ABOUT_BLANK);
                    listener.onResult2(mAlWebView.entryUrl, title);
                }
            }
        }

        private String[] errorTitles() {
            // Loaded once per client and cached.
            if (mErrorTitle == null) {
                mErrorTitle = ResourceIds.resources()
                        .getStringArray(ResourceIds.array("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }
    }
}
