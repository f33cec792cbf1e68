/*
 * Adds a navigation bar to UserCenterDialog: its return button calls onBackPressed and its single
 * text tool closes the dialog. The web view is destroyed on dismiss. For pages other than the
 * information center, when the game box supports the router action, game-detail links on the 4399
 * mobile site open in the game box instead.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.ui.base.NavigationBar;

public class WebPageDialog extends UserCenterDialog {
    /**
     * Holds the dialogUrl passed in. It is also used as the navigation bar title and compared
     * against the information center text.
     */
    private final String url3;

    public WebPageDialog(@NonNull Activity context, String dialogUrl, String dialogTitle) {
        super(context, false, dialogTitle, 0);
        url3 = dialogUrl;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The lookup happens after super.dismiss and may return null when the layout has no such
        // view.
        WebView webView = (WebView) findViewById(ResourceIds.id("m4399_native_webview"));
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void initData() {
        super.initData();

        View webViewContainer = findViewById(ResourceIds.id("m4399_ope_id_ll_container"));
        if (url3.equals(ResourceIds.text(ResourceIds.string("m4399_ope_uc_information_center")))) {
            // The information center page is rendered on a software layer
            webViewContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        NavigationBar bar = new NavigationBar(webViewContainer);
        bar.setTitle(url3).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).addTool(ResourceIds.layout("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    protected UrlLoadingHandler[] jsHandlers() {
        // These handlers apply only when both conditions hold. Otherwise null is returned and no
        // extra handlers are added.
        if (!url3.equals(ResourceIds.text(ResourceIds.string("m4399_ope_uc_information_center"))) && GameBoxLauncher.isGameBoxAction("com.m4399.gamecenter.action.ROUTER")) {
            return new UrlLoadingHandler[]{new UrlLoadingHandler() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The tab number is the last path segment without ".html", parsed the same way
                    // as in shouldOverrideUrl.
                    String tab = Uri.parse(url).getLastPathSegment().replace(".html", "");
                    new GameBoxLauncher().withGameDetail(ResourceIds.string("m4399_ope_game_box_from_index"))
                            .withGameDetailTab(Integer.parseInt(tab))
                            .launchOnUiThread(getOwnerActivity());
                    return false;
                }

                @Override
                public boolean shouldOverrideUrl(String url) {
                    // A URL qualifies only when the game center is installed, the URL contains the
                    // mobile address, and its last segment is digits above zero. For example,
                    // ".../mobile/3.html" gives tab "3" and is overridden, while "0.html" is not.
                    if (AppCheck.isGameCenterInstalled()) {
                        if (TextUtils.indexOf(url, "http://a.4399.cn/mobile") != -1) {
                            String tab = Uri.parse(url).getLastPathSegment().replace(".html", "");
                            if (TextUtils.isDigitsOnly(tab)) {
                                int tap = Integer.parseInt(tab);
                                return tap > 0;
                            }
                        }
                    }

                    return false;
                }
            }};
        }

        return null;
    }
}
