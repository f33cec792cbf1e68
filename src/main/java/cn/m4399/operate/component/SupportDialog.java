package cn.m4399.operate.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;

public class SupportDialog extends WebDialog {
    public SupportDialog(@NonNull Activity ctx, String url, int progressResId, BaseDialog.DialogBuilder builder) {
        super(ctx, url, progressResId, builder.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setContentLayout(ResourceIds.layout("m4399_ope_support_fragment_html"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable2(true));
        setOwnerActivity(ctx);
    }

    public SupportDialog(@NonNull Activity ctx, String url, BaseDialog.DialogBuilder builder) {
        // Delegates with a progress resource id of 0.
        this(ctx, url, 0, builder);
    }

    @Override
    protected void initData() {
        super.initData();
        // Applied to the dialog itself rather than to the owner activity.
        StatusBarHelper.applyImmersive(this);
    }

    @Override
    protected UrlLoadingHandler[] jsHandlers() {
        return new UrlLoadingHandler[]{new UrlLoadingHandler() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrl(String url) {
                return url.startsWith("m4399://");
            }
        }};
    }
}
