/*
 * Shows a web page in a fragment, reading the entry URL, progress style, navigation type and title
 * from arguments packed by HtmlFragmentBuilder. isReady reads the arguments once the SDK context
 * is ready. initViews builds the navigation bar and the web view with its clients, and
 * onViewCreated loads the entry URL with this fragment as the load listener. After each finished
 * page, the return and close buttons are rebound depending on whether the web view can go back. A
 * call to onResult2 swaps the web view for a lazily inflated error view that retries from the
 * entry URL. The builder hands the same arguments to a new host activity, an existing AbsActivity
 * or the fragment manager.
 */
package cn.m4399.operate.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.KeyValueListener;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.BrowserWebViewClient;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.result.Result;

/**
 * SDK's base html fragment. This fragment shows the html page of its entry url.
 * <p>
 * You can build this fragment by {@link #newBuilder()} so easily.
 *
 */
public class HtmlFragment extends AbsFragment implements KeyValueListener {
    /**
     * Argument keys shared by the builder and the readers in this class. The progress-style and
     * title keys are written inline, with the same strings on both sides.
     */
    static final String NAVIGATION_KEY = "HtmlFragment.KEY_NAVIGATION";
    static final String ENTRY_URL_KEY = "HtmlFragment.KEY_ENTRY_URL";

    /**
     * entryUrl and progressStyle are filled by isReady. With arguments but no URL, entryUrl
     * becomes an empty string.
     */
    protected String entryUrl;
    protected int progressStyle;
    protected AlWebView webView;
    protected NavigationBar navBar;
    protected FileChooseWebChromeClient fileChooser;
    /**
     * Inflated from its stub on the first onResult2 call and cleared in onDestroyView, so a
     * recreated view inflates its own.
     */
    protected View errorView;

    public static HtmlFragmentBuilder newBuilder() {
        return new HtmlFragmentBuilder();
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.getLayout("m4399_ope_support_fragment_html");
    }

    @Override
    protected boolean isReady() {
        // Returns before reading the arguments, so with the SDK context not ready entryUrl and
        // progressStyle keep their previous values.
        if (!SdkCore.getInstance().isContextReady()) {
            return false;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The progress style defaults to 0 when the argument is absent.
            progressStyle = arguments.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = arguments.getString(ENTRY_URL_KEY, "");
        }

        return true;
    }

    @Override
    protected void initViews() {
        // navBar must exist before bindReloadClick and the page-finished handler use it.
        navBar = createNavBar();
        // Return works before the first page has finished too.
        bindReloadClick();

        this.webView = (AlWebView) findView(ResourceIds.getId("m4399_webview_parent"));
        this.webView.setProgressStyle(progressStyle);
        // After each page finishes, if the web view can go back from that URL, return steps back
        // one page and close runs reload. Otherwise return runs reload and the close listener is
        // left as it was.
        this.webView.setWebViewClient(new BrowserWebViewClient(getContext(), this.webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.canGoBackFrom(url)) {
                    navBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reload();
                        }
                    });
                } else {
                    bindReloadClick();
                }
                super.onPageFinished(view, url);
            }
        });
        // The same client object serves as the chrome client and also receives this fragment's
        // activity results in onActivityResult.
        this.fileChooser = new FileChooseWebChromeClient(this, webView);
        this.webView.setWebChromeClient(this.fileChooser);
    }

    private NavigationBar createNavBar() {
        NavigationBar navigationBar;
        // With no arguments the type is 2 and no bar is shown. With arguments but no navigation
        // key it is 0, the outside bar.
        int navigationType = 2;
        if (getArguments() != null) {
            navigationType = getArguments().getInt(NAVIGATION_KEY, 0);
        }
        // 0 inflates the outside navigation bar, 1 the inside one; any other value uses none.
        switch (navigationType) {
            case 0:
            case 1:
              final int stubId = navigationType == 1 ?
                                   ResourceIds.getId("m4399_webview_stub_inside_nav") :
                                   ResourceIds.getId("m4399_webview_stub_outside_nav");
              ((ViewStub) findView(stubId)).inflate();
              // The bar wraps the views just inflated into rootView. Only the outside bar receives
              // the fragment title, and only when that title is non-empty.
              navigationBar = new NavigationBar(rootView);
              String title = getTitle();
              if (navigationType == 0
                  && !TextUtils.isEmpty(title)) {
                  navigationBar.setTitle(title);
              }
              break;
            default:
              // Keeps navBar non-null for the listener setters called later, whatever the
              // navigation type.
              navigationBar = new NavigationBar.NullNavigationBar(getContext());
        }
        return navigationBar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the arguments before styling the dialog.
        this.isReady();
        setStyle(0, OperateSdk2.getLogLevel());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Expects initViews to have set webView and isReady to have set entryUrl. getInterceptors
        // supplies the URL handlers, and callbacks come back through onResult2.
        this.webView.loadWithListener(this.entryUrl, this, getInterceptors());
    }

    /**
     * Binds one callback to listening this web page loading.
     *
     * @param callback The callback to handle the loading status.
     */
    protected void bindPageCallback(final ResponseCallback<Void> callback) {
        // Does nothing when called before initViews has created the web view, or with a null
        // callback.
        if (webView == null || callback == null) {
            return;
        }

        // Replaces the client set in initViews, keeping the same page-finished rebinding and
        // adding the callback. It reports SUCCESS on every page start, so it can fire once per
        // page loaded rather than once overall.
        webView.setWebViewClient(new BrowserWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.canGoBackFrom(url)) {
                    navBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reload();
                        }
                    });
                } else {
                    bindReloadClick();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                callback.onResult(Result.SUCCESS);
            }
        });
    }

    /**
     * Only the return listener is set; the close listener keeps whatever it had before.
     */
    private void bindReloadClick() {
        this.navBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /**
     * The web view's history while it can go back, else null.
     */
    protected WebBackForwardList getBackHistory() {
        // The native WebView sits inside AlWebView under its own id. The history copy is returned
        // only while there is a page to go back to.
        WebView view = webView.findViewById(ResourceIds.id("m4399_native_webview"));
        return view != null && view.canGoBack() ? view.copyBackForwardList() : null;
    }

    protected void goBackInWeb() {
        webView.goBack();
    }

    /**
     * After following one link, web history exists and this steps back one page. On the entry page
     * it falls back to the fragment's goBack.
     */
    protected void reload() {
        if (getBackHistory() != null) {
            goBackInWeb();
        } else {
            goBack();
        }
    }

    /**
     * Override this method to supply url loading handlers for the web view.
     *
     * @return The url loading handlers.
     */
    protected UrlLoadingHandler[] getInterceptors() {
        // By default no handlers are supplied.
        return new UrlLoadingHandler[0];
    }

    @Override
    public void onResult2(String key, String value) {
        // Lazy initialize error view
        if (errorView == null) {
            errorView = ((ViewStub) findView(ResourceIds.getId("m4399_webview_stub_error_view"))).inflate();
        }

        // Neither key nor value is read: any call hides the web view, shows the error view and
        // points return at reload. setOnClickListener replaces earlier listeners, so repeated
        // calls do not stack handlers on the reused error view.
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        bindReloadClick();

        /* When click webview error view, retry loading entry page. */
        errorView.findViewById(ResourceIds.getId("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.loadUrlClearingHistory(entryUrl);
            }
        });

        /* Clicking the error header opens the system settings. */
        errorView.findViewById(ResourceIds.getId("m4399_webview_error_view_header")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the next created view inflates a fresh error view from its own stub instead
        // of using one from the destroyed view.
        errorView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the inner native WebView is destroyed, and only when webView was set and the inner
        // view is found.
        if (this.webView != null) {
            WebView view = (WebView) this.webView.findViewById(ResourceIds.getId("m4399_native_webview"));
            if (view != null) {
                view.destroy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded without filtering by request code.
        this.fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // In dialog form, back presses and outside touches cannot dismiss it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(OperateSdk2.getOptions().connectTimeout);
        }
        return dialog;
    }

    public static class HtmlFragmentBuilder {
        /**
         * One Bundle collects every setting and is passed on by build, show, startForResult and
         * both applyTo methods.
         */
        protected final Bundle args = new Bundle();
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;

        protected HtmlFragmentBuilder() {
        }

        public HtmlFragmentBuilder setEntryUrl(String url) {
            args.putString(ENTRY_URL_KEY, url);
            return this;
        }

        public HtmlFragmentBuilder setProgressStyle2(int style) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", style);
            return this;
        }

        public HtmlFragmentBuilder setNavigation(int navigation) {
            args.putInt(NAVIGATION_KEY, navigation);
            return this;
        }

        public HtmlFragmentBuilder setFragmentClass(Class<? extends HtmlFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        /**
         * setTitleRes and setTitle write the same key, so the later call wins: setTitleRes(r)
         * followed by setTitle("Help") leaves the string.
         */
        public HtmlFragmentBuilder setTitleRes(Integer res) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", res);
            return this;
        }

        public HtmlFragmentBuilder setTitle(String titleRes) {
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", titleRes);
            return this;
        }

        /**
         * Creates the {@link AbsFragment} instance.
         *
         * @return The fragment.
         */
        public AbsFragment build() {
            return newInstance(fragmentClass, args);
        }

        /**
         * Starts the host activity with fragmentClass as its entry fragment, together with the
         * given theme and the collected arguments.
         */
        public void show(Activity activity,
                         int theme,
                         Class<? extends AbsActivity> hostActivity) {
            AbsActivity.builder(activity, hostActivity)
                       .setEntryFragment(fragmentClass)
                       .setTheme2(theme)
                       .setArgs(args)
                       .start();
        }

        /**
         * Like {@link #show(Activity, Class)}, with the result coming back to the calling
         * activity's onActivityResult.
         */
        public void startForResult(Activity activity, int requestCode,
                                   Class<? extends AbsActivity> hostActivity) {
            // The theme is fixed to the black full-screen no-title theme here, unlike the show
            // overload that takes an explicit theme.
            AbsActivity.builder(activity, hostActivity)
                       .setEntryFragment(fragmentClass)
                       .setTheme2(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                       .setArgs(args)
                       .startForResult(requestCode);
        }

        public void show(Activity activity, Class<? extends AbsActivity> hostActivity) {
            show(
                    activity,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen,
                    hostActivity
            );
        }

        /**
         * Applies one controller to the given host activity with a HTML fragment.
         *
         * @param activity The host activity.
         */
        public void applyTo(@Nullable FragmentActivity activity) {
            // Does nothing when the activity is null or not an AbsActivity, since instanceof is
            // false in both cases.
            if (activity instanceof AbsActivity) {
                AbsFragment target = build();
                ((AbsActivity) activity).addFragment(target);
            }
        }

        /**
         * Applies one controller to the given host activity with a HTML fragment.
         *
         * @param activity The host activity.
         */
        public void applyTo(@Nullable FragmentActivity activity,
                            boolean backstack) {
            if (activity instanceof AbsActivity) {
                AbsFragment target = build();
                ((AbsActivity) activity).showFragment(target, backstack);
            }
        }

        /**
         * Shows the fragment with the fragment manager of the given activity.
         * <p></p>
         * Unlike {@link #show(Activity, int, Class)}, this adds the fragment to an existing activity.
         *
         * @param activity The activity whose fragment manager shows the fragment.
         */
        public void show(FragmentActivity activity) {
            // Shows the built fragment through the support fragment manager, tagged with the
            // fragment class name. onCreateDialog then makes that dialog non-cancelable.
            build().show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }
    }
}
