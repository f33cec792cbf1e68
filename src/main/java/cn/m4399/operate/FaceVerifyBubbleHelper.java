/*
 * Builds and shows a banner-style bubble for face-verification prompts and routes taps on links in
 * its text back through itself. buildBubble inflates the layout, fills the title and content from
 * the config, sets the width and horizontal offset, then shows the window. The helper registers
 * itself as the link listener, and onResult uses the activity saved by buildBubble, so buildBubble
 * must run first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.faceverify.SimplePopupConfig;
import cn.m4399.operate.result.Result;

public class FaceVerifyBubbleHelper implements ResponseCallback<String> {
    private Activity activity;

    public BannerWindow buildBubble(Activity activity, SimplePopupConfig config) {
        this.activity = activity;

        final BannerWindow window = BannerWindow.create();
        final View popupView = OperateSdk2.inflateLayout(ResourceHelper2.layoutId("m4399_ope_face_verify_bubble"));
        window.setBannerView(popupView);

        final TextView titleView = popupView.findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_title"));
        final AlignTextView contentView = popupView.findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_content"));
        contentView.setOnALabelClick(this);
        titleView.setText(config.title);
        // An empty title hides the title view entirely rather than leaving a blank line.
        titleView.setVisibility(TextUtils.isEmpty(config.title) ? View.GONE : View.VISIBLE);
        contentView.setContent(
                config.content, ResourceHelper2.color("m4399_ope_color_deffffff"), 2.0F, 12
        );

        window.setNegativeCountdown(config.closeButton.name, 0L);
        // The x offset is the navigation bar inset whenever the account callback reports
        // non-portrait or the nav bar height is nonzero. Only portrait with no nav bar gets 0.
        window.setWidth(activity.getResources().
                        getDimensionPixelOffset(ResourceHelper2.dimenId("m4399_ope_banner_width")))
                .setX(!OperateSdk4.getInstance().getAccountCallback().isPortrait() ||
                        StatusBarHelper.getNavBarHeight() != 0
                        ? NavigationBarUtils.getNavBarInset(false, activity) : 0)
                .show(true);

        return window;
    }

    @Override
    public void onResult(Result<String> result) {
        // 处理弹窗中的 <a> 链接
        UrlActionHandler.handleUrl(activity, this, result.getData());
    }
}
