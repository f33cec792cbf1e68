/*
 * Shows a privacy agreement page in a WebView titled from intent extras, loading the extra URL or
 * a string-resource URL when none is given. The layout id and transition animations are read from
 * the CuOneKeyLogin service's config each time they are needed. A progress bar tracks loading, and
 * the WebView stays hidden from page start to page finish. On destroy the WebView's history, form
 * data and cache are cleared, and the app's cookies are removed.
 */
package cn.m4399.operate.account.onekey.cu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.OperateConfigBuilder;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.account.login.UnionLoginManager;

public class CuPrivacyContentActivity extends FragmentActivity {
    /**
     * 入口
     */
    public static final String KEY_ENTRY = "UcPrivacyContentActivity.KEY_ENTRY";

    /**
     * title
     */
    public static final String KEY_TITLE = "UcPrivacyContentActivity.KEY_TITLE";

    /**
     * There is no null check here, so both ids bound in this class must exist in the privacy
     * layout.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        final TextView title = (TextView) findViewById(ResourceHelper2.getId("ct_account_webview_title"));
        // Without a title extra, the layout's own title text stays.
        if (getIntent() != null && getIntent().getStringExtra(KEY_TITLE) != null) {
            title.setText(getIntent().getStringExtra(KEY_TITLE));
        }

        bindClick(ResourceHelper2.getId("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final WebView webView = (WebView) findViewById(ResourceHelper2.getId("ct_account_webview"));

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                final ProgressBar progressbarGradient = (ProgressBar) findViewById(ResourceHelper2.getId("ct_account_progressbar_gradient"));
                // At 100 the bar is filled, then hidden after 400 ms. Any lower value shows it
                // again, so a later load brings it back.
                if (newProgress == 100) {
                    progressbarGradient.setProgress(newProgress);
                    progressbarGradient.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressbarGradient.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    progressbarGradient.setVisibility(View.VISIBLE);
                    progressbarGradient.setProgress(newProgress);
                }
            }
        });
        // Hidden between start and finish so partial pages are not shown. Each redirect's
        // onPageStarted hides it again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.setVisibility(View.INVISIBLE);
            }
        });

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The title and URL extras are read independently, so either may fall back on its own.
        webView.loadUrl(getIntent() != null && getIntent().getStringExtra(KEY_ENTRY) != null ?
                getIntent().getStringExtra(KEY_ENTRY) :
                getString(ResourceHelper2.getString("m4399_login_privacy_protocol_unicom")));
    }

    /**
     * This is not cached: every call fetches the service again, and the cast requires it to be a
     * CuOneKeyLogin.
     */
    private OperateConfigBuilder getUiConfig() {
        return ((CuOneKeyLogin) UnionLoginManager.getInstance().getService()).getAnimation();
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the same closing transition pair as CuLoginActivity.
        overridePendingTransition(getUiConfig().getWidthSpec(), getUiConfig().getHeight());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getUiConfig().getPrivacyWebViewId());
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is still found after super.onDestroy. clearCache(true) also removes disk cache
        // files.
        final WebView webView = (WebView) findViewById(ResourceHelper2.getId("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // CookieManager is shared by the whole app, so this removes cookies for every WebView in
        // the process, not only this page.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }
}
