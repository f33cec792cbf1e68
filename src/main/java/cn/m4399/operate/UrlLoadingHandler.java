package cn.m4399.operate;

import android.webkit.WebView;

/**
 * One method gets the WebView and the other only the URL; returning true stops further dispatch.
 */
public interface UrlLoadingHandler {

    /**
     * @param webView {@link WebView}
     * @param url     target url
     * @return Indicate whether the event is handled to stop dispatching. return
     * true to process.
     */
    boolean shouldOverrideUrlLoading(WebView webView, String url);

    /**
     * @param url target url
     * @return Indicate whether the event is handled to stop dispatching. return
     * true to process.
     */
    boolean shouldOverrideUrl(String url);
}
