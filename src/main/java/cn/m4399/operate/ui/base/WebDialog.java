/*
 * Shows a web page in a dialog, with a navigation bar chosen by navMode: 1 inflates an inside-nav
 * stub, 0 inflates an outside-nav stub titled from the builder, and other values title the dialog
 * itself. initData builds the bar, installs a client that rebinds its buttons after each page, and
 * loads url with this dialog as the KeyValueListener. onResult2 swaps the web view for an error
 * view that can retry or open system settings, and detaching destroys the native WebView inside.
 */
package cn.m4399.operate.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.KeyValueListener;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.BrowserWebViewClient;

/**
 * WebView dialog
 */
public class WebDialog extends BaseDialog implements KeyValueListener {
    protected final String url;
    private final int navMode;
    protected AlWebView webView;
    /**
     * Null until the first onResult2 inflates it; showPage is only wired from the error view's
     * click, so it is set by then.
     */
    protected View errorView;
    /**
     * Set in initData; bindNavBack and onPageFinished both rely on it.
     */
    private NavigationBar navBar;

    public WebDialog(@NonNull Activity activity, String url, int navMode, BaseDialog.DialogBuilder builder) {
        super(activity, builder);
        this.url = url;
        this.navMode = navMode;
    }

    private NavigationBar initNavBar() {
        final int MODE_INSIDE = 1,
                MODE_OUTSIDE = 0;

        // Other modes fall back to the dialog's own title
        boolean handled = (navMode == MODE_INSIDE || navMode == MODE_OUTSIDE);
        final boolean navInside = navMode == MODE_INSIDE;
        if (handled) {
            final String resId = navInside ? "m4399_webview_stub_inside_nav" : "m4399_webview_stub_outside_nav";
            ((ViewStub) findViewById(ResourceHelper2.getId(resId))).inflate();
            NavigationBar bar = new NavigationBar(findViewById(ResourceHelper2.getId("m4399_navigation_bar")));
            // Only outside mode takes the builder title here; when both title and titleRes are
            // set, titleRes is applied last and wins. Example: title "Help" with titleRes 5 shows
            // resource 5.
            if (!navInside) {
                if (builder.title != null)
                    bar.setTitle(builder.title);
                if (builder.titleRes > 0)
                    bar.setTitle(builder.titleRes);
            }
            return bar;
        }

        if (builder.title != null)
            setTitle(builder.title);
        if (builder.titleRes > 0)
            setTitle(builder.titleRes);
        // A NullNavigationBar object is returned instead of null, so navBar is always assigned.
        return new NavigationBar.NullNavigationBar(getContext());
    }

    /**
     * Makes the return button close the dialog, replacing any goBack listener set by
     * onPageFinished.
     */
    private void bindNavBack() {
        navBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    protected void onInitView() {
        updateWidth();
    }

    /**
     * Adds a JavaScript interface object to the web view under the given alias.
     */
    protected void addJsInterface(Object jsi, String alias) {
        // Looks up webView again, so it works even when called before initData has assigned the
        // field.
        webView = findViewById(ResourceHelper2.getId("m4399_webview_parent"));
        webView.addJsInterface(jsi, alias);
    }

    /**
     * Custom js handlers.
     */
    protected UrlLoadingHandler[] jsHandlers() {
        // No extra handlers by default; the array goes to loadWithListener in initData.
        return new UrlLoadingHandler[0];
    }

    protected void showPage() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        webView.loadUrlClearingHistory(url);
    }

    @Override
    public void onResult2(String content, String url) {
        // A ViewStub can be inflated only once, so the inflated view is kept and reused on later
        // calls.
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(ResourceHelper2.getId("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // While the error view shows, back closes the dialog instead of stepping through web
        // history.
        bindNavBack();
        errorView.findViewById(ResourceHelper2.getId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPage();
                    }
                });
        errorView.findViewById(ResourceHelper2.getId("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The native WebView is found by id inside AlWebView and destroyed once the dialog leaves
        // the window.
        WebView nativeWebView = webView.findViewById(ResourceHelper2.getId("m4399_native_webview"));
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }

    @Override
    protected void initData() {
        // The bar must exist before the client is installed, since onPageFinished uses it.
        navBar = initNavBar();

        webView = findViewById(ResourceHelper2.getId("m4399_webview_parent"));
        webView.setWebViewClient(new BrowserWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // With web history left, return steps back a page and close dismisses; otherwise
                // return closes. Rebinding after each page keeps the bar in step with history.
                if (webView.canGoBackFrom(url)) {
                    navBar.setReturnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WebDialog.this.webView.goBack();
                                }
                            })
                            .setCloseListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    close();
                                }
                            });
                } else {
                    bindNavBack();
                }
                super.onPageFinished(view, url);
            }
        });
        // Passing this as the listener routes callbacks to onResult2.
        webView.loadWithListener(url, this, jsHandlers());
    }

    /**
     * Each close path from the navigation bar goes through this method.
     */
    protected void close() {
        dismiss();
    }

}
