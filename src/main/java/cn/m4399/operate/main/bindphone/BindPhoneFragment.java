/*
 * Phone binding runs as a translucent web page that registers itself with the page's JavaScript as
 * "bindPhoneCallback" and keeps the last code and message the page reports. onResult stores them
 * and closes the page, while result only stores them. When the page is destroyed, the stored
 * outcome is forwarded to the SDK delegate's onError. The screen is locked to portrait while the
 * page is open and set back to the account callback's orientation afterwards.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.provider.SdkCore;

public class BindPhoneFragment extends BaseTranslucentPage {
    static final int REQUEST_CODE_BIND = 201;
    private static final int RESULT_NONE = -2;
    private static final int RESULT_OK = 1;
    private static final int RESULT_ERROR = 2;
    /**
     * Stays RESULT_NONE, with the default cancel message, until the page calls onResult or result.
     */
    private int resultCode = RESULT_NONE;
    private String resultMessage =
            ResourceHelper2.getString(
                    ResourceHelper2.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is registered and portrait is set before the base class handles the view.
        webView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        OperateErrorCallback callback = SdkCore.getInstance().getDelegate();
        // Code mapping: nothing reported gives 1 with the cancel text, page codes 1 and 2 both
        // become 0, and any other code, such as 5, is passed through unchanged.
        if (resultCode == RESULT_NONE) {
            callback.onError(1, resultMessage);
        } else if (resultCode == RESULT_OK || resultCode == RESULT_ERROR) {
            callback.onError(0, resultMessage);
        } else {
            callback.onError(resultCode, resultMessage);
        }
        setOrientation(OperateSdk4.getInstance().getAccountCallback().getOrientation());
        super.onDestroy();
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        resultMessage = message;
        finishActivity2();
    }

    /**
     * Unlike onResult, this records the outcome without closing, so it is only delivered when the
     * page is later destroyed.
     */
    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        resultCode = code;
        resultMessage = message;
    }
}
