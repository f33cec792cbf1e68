/*
 * Hosts the cancel-account web page and answers its script calls through the "AppBridge" object
 * registered in initData. initData also starts OAuth and, for a missing or not-logged-in account,
 * dismisses the dialog and either toasts the message or passes codes 606 to 609 to the login error
 * handler. The page can close this dialog or send close broadcasts to the SDK's current activity,
 * read the stored login type, and trigger logout. Logout sets the account sync state and
 * broadcasts a close.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.OAuthHelper;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * Shows the cancel-account page and exposes it to the page's scripts as "AppBridge".
 */
public class CancelAccountHtmlDialog extends ViceDialog {
    public CancelAccountHtmlDialog(@NonNull Activity ownerActivity,
                                   String title,
                                   String url,
                                   boolean isNavFloat) {
        super(ownerActivity, url, new BaseDialog.DialogBuilder().setTitle2(title), isNavFloat);
    }

    @Keep
    @JavascriptInterface
    public void finish(boolean cancel) {
        // true sends the close broadcasts to the SDK's current activity instead of dismissing only
        // this dialog.
        if (cancel) {
            DialogWindowHelper.sendCloseBroadcasts(SdkCore.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @Keep
    @JavascriptInterface
    public String getLoginType() {
        // Falls back to "4399" when no login type has been saved.
        return PreferenceHelper.readString("key_login_type", "4399");
    }

    @Keep
    @JavascriptInterface
    public void logout() {
        // JavaScript interface methods run on a WebView background thread, so the state change and
        // broadcast are posted to the owner activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Notify sdk to close all opened dialogs.
                AccountFacade.setSyncState(true);
                UserCenterDialog.sendCloseBroadcast(SdkCore.getInstance().getActivity());
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();

        OAuthHelper.startOAuth(new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                LoginResponse self = result.getData();
                if (null == self || !self.isLoggedIn()) {
                    // Callback failure: auto login failed.
                    dismiss();

                    // Codes 606 to 609 go to handleLoginError; any other code, for example 500,
                    // only shows a toast.
                    if (result.getCode() != 606
                            && result.getCode() != 607
                            && result.getCode() != 608
                            && result.getCode() != 609) {
                        AppNavigator.showToastText(result.getMessage());
                    } else {
                        AccountFacade.handleLoginError(SdkCore.getInstance().getActivity(),
                                result.getCode(), result.getMessage());
                    }
                }
            }
        });

        // Used by js: window.AppBridge
        webView.addJsInterface(this, "AppBridge");
    }
}
