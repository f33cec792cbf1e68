/*
 * Shows a maintenance web page in a dialog and gives that page a JavaScript bridge registered as
 * "opeNativeApi". From the page, the bridge forwards click events to ClickEventReporter and passes
 * reported domains and a ttl to the network settings. It also runs actions with the window dimming
 * switched off, turning it back on one second later. The showCloseButton flag decides both whether
 * the dialog is cancelable and whether the close icon gets a dismiss handler.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.network.NetworkBootstrap;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;

import org.json.JSONException;

/**
 * Dialog showing the maintenance page.
 */
class MaintainDialog extends WebDialog {
    private final boolean showCloseButton;

    MaintainDialog(final @androidx.annotation.NonNull Activity activity, final String url, String title, final boolean showCloseButton) {
        // Cancelable is tied to showCloseButton, so the dialog can only be cancelled when the
        // close button is offered.
        super(activity, url, 2, new BaseDialog.DialogBuilder().setTheme(ResourceHelper2.getStyleId("m4399.Theme.Dialog.Base"))
                .setContentLayout(ResourceHelper2.getLayoutId("m4399_ope_maintain_dialog"))
                .setWidth(ResourceHelper2.getDimenId("m4399_dialog_width_medium"))
                .setTitle2(title).setCancelable2(showCloseButton));
        this.showCloseButton = showCloseButton;
        // The bridge below calls getOwnerActivity to reach the UI thread, so the owner must be set
        // here.
        this.setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        super.initData();
        // The result callback is deliberately empty, so results of bridge calls are dropped.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "", new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) { }
        }) {
            @JavascriptInterface
            @Override
            public void forwardEvent(int id, String name) {
                ClickEventReporter.dispatchEvent(id, name);
            }

            @JavascriptInterface
            @Override
            public void performAction(String text) throws JSONException {
                // JavascriptInterface methods are called on a WebView background thread, so window
                // flags must be changed through the UI thread.
                MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                // The flag clear is only posted, so it may not yet be applied when the action
                // starts.
                super.performAction(text);
                // Restore the dim flag after the action has been performed.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The restore runs a fixed 1000 ms later, whether or not the action has
                        // finished.
                        MaintainDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                }, 1000);
            }

            @JavascriptInterface
            @Override
            public void reportDomain(String domains, int ttl) {
                // The page's domain list and ttl are passed through unchanged.
                NetworkBootstrap.getSettings().reportHttpError(domains, ttl);
            }
        }, "opeNativeApi");
        // Without the flag, the close icon keeps whatever state the layout gives it and has no
        // click handler.
        if (showCloseButton) {
            setInvisible(ResourceHelper2.getViewId("m4399_ope_id_iv_close"), true);
            setOnClick(ResourceHelper2.getViewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
