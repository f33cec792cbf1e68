/*
 * Dialog that shows one coupon's web page, built with tool mode 2, the vice dialog layout, full
 * width and, when transparent is true, the translucent theme. It is not full screen unless the
 * caller asks for it. initData() gives the page a UserCenterJsInterface under "opeNativeApi"
 * carrying the coupon id, and a chrome client that drives the close buttons from load progress.
 * Every window focus change pushes the trimmed session id to the page.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.component.webview.AlWebView;

public class CouponInfoDialog extends CouponDialogBase {
    /**
     * Handed only to the JS interface in initData(), so the page can tell which coupon it is
     * showing.
     */
    private final String couponId;

    public CouponInfoDialog(@NonNull Activity host, String url, boolean fullScreen, String couponId, boolean transparent) {
        // A width of -1 matches Android's MATCH_PARENT, making the dialog span the screen width.
        super(
                host,
                url,
                2,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceIds.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(-1)
                        .setCancelable2(true)
                        .setTheme(ResourceIds.getStyleId(transparent
                                ? "m4399.Operate.Pay.ViceDialog.Translucent.Theme"
                                : "m4399.Operate.Pay.ViceDialog.Theme"
                        )).setWindowAnimations(ResourceIds.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
        );

        this.couponId = couponId;
        // Must be stored before show(), where the base class first reads it for layout.
        setFullScreen(fullScreen);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Hand the session id, without the uid prefix, to the page.
        final String oldSession =
                SdkCore.getInstance().getLoginSession().getSessionId().toString()
                        .replaceAll(SdkCore.getInstance().getUser().uid + "-", "");
        // replaceAll strips every "uid-" occurrence, not just a leading one; with uid 123 and
        // session "123-abcd" the page receives "abcd". Because it runs on focus loss as well as
        // gain, the page can be called several times.
        if (webView != null) {
            webView.callJsMethod("opeApi.couponRenderStatus", oldSession);
        }

        // The page is notified before the superclass handles the focus change.
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initData() {
        // The superclass prepares webView, which the calls below dereference, so it has to run
        // first.
        super.initData();


        // The result callback is empty, so whatever the interface reports back is dropped here.
        this.webView.addJsInterface(
                new UserCenterJsInterface(this.getOwnerActivity(), this.webView, this, this.couponId, new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {

                    }
                }),
                "opeNativeApi"
        );


        // Replaces any chrome client the superclass installed, so load progress now drives the
        // close buttons.
        this.webView.setWebChromeClient(new ProgressChromeClient(this, this.webView));

        ImageView loadingProgress = (ImageView) findViewById(ResourceIds.getId("m4399_ope_id_iv_cpb"));
        // Loads the progress indicator image with a color resource and the value 1 as its last
        // argument.
        ImageLoader.load(
                loadingProgress,
                ResourceIds.getColor(ResourceIds.getResourceId("m4399_ope_color_c6c6c6")),
                1
        );
    }

    /**
     * Sends each progress value to the close-button helper and does not call the superclass
     * onProgressChanged.
     */
    private static class ProgressChromeClient extends AlWebView.WebViewChromeClient {
        private final Dialog dialog;

        public ProgressChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DialogWindowHelper.updateCloseButtons(this.dialog, newProgress);
        }
    }
}
