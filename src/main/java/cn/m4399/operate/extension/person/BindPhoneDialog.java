/*
 * Shows the phone-binding web page in a dialog and records the page's result code in the public
 * resultCode field. initData starts OAuth and, for a missing or not-logged-in account, dismisses
 * the dialog and either toasts the message or hands codes 606 to 609 to the login error handler.
 * It also registers the dialog as the page's "bindPhoneCallback" object.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.OAuthHelper;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

public class BindPhoneDialog extends ViceDialog {
    public static final int RESULT_BIND_SUCCESS = 1;
    public static final int RESULT_BIND_CANCEL = 2;

    /**
     * Stays -2 until the page calls onResult or result; that value matches neither constant, so it
     * means the page reported nothing.
     */
    public int resultCode = -2;

    public BindPhoneDialog(@NonNull Activity ownerActivity,
                           String title, String url, boolean isNavFloat) {
        super(ownerActivity, url, new BaseDialog.DialogBuilder().setTitle2(title), isNavFloat);
    }

    @Keep
    @JavascriptInterface
    public void onResult(int resultCode, String message) {
        this.resultCode = resultCode;
        // onResult also closes the dialog, whereas result only records the code and leaves it
        // open.
        dismiss();
    }

    @Keep
    @JavascriptInterface
    public void result(int resultCode, String message) {
        this.resultCode = resultCode;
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

                    // Example: code 500 only shows a toast, while 607 goes to handleLoginError.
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

        webView.addJsInterface(this, "bindPhoneCallback");
    }
}
