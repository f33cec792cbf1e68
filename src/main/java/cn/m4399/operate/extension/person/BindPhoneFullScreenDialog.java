/*
 * Full-screen phone-binding web dialog that records the page's result code through the
 * "bindPhoneCallback" object; unlike BindPhoneDialog it runs no login check before showing the
 * page.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.component.SupportDialog;
import cn.m4399.operate.ui.base.BaseDialog;

public class BindPhoneFullScreenDialog extends SupportDialog {

    public static final int RESULT_BIND_SUCCESS = 1;
    public static final int RESULT_BIND_CANCEL = 2;

    /**
     * Stays -2 until the page reports, matching neither result constant.
     */
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(@NonNull Activity mCurrentActivity,
            String url) {
        // Cancelable and full width, with the HTML content layout and the platform's no-title
        // full-screen theme.
        super(mCurrentActivity, url, 2, new BaseDialog.DialogBuilder()
                .setCancelable2(true)
                .setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
                .setContentLayout(ResourceIds.getResourceId("m4399_ope_support_fragment_html"))
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    @Keep
    @JavascriptInterface
    public void onResult(int resultCode, String message) {
        this.resultCode = resultCode;
        // onResult records the code and dismisses; result only records it.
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
        webView.addJsInterface(this, "bindPhoneCallback");
    }
}
