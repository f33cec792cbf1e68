/*
 * Builds an anti-addiction bubble banner and shows it: it inflates the bubble layout, fills its
 * text with an optional inline link, then sets a negative-button countdown, the width and the
 * horizontal offset.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.ForumLink;
import cn.m4399.operate.ImagePopup;
import cn.m4399.operate.NavigationBarUtils;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.component.AlignTextView;

class AntiBubbleFactory {
    static BannerWindow showBubble(Activity activity, ImagePopup popup, ResponseCallback<String> count) {
        BannerWindow bubble = BannerWindow.create();
        View bubbleView = OperateSdk2.inflateLayout(ResourceIds.getLayout("m4399_ope_banner_anti_bubble"));
        bubble.setBannerView(bubbleView);
        AlignTextView message = (AlignTextView) bubbleView.findViewById(ResourceIds.getId("m4399_ope_id_atv_content"));
        // If the layout has no content view, the banner is returned without being set up or shown.
        if (message == null) {
            return bubble;
        }
        message.setOnALabelClick(count);
        ForumLink inBubbleLink = popup.link;
        // The link is added as a customonclick anchor only when both its url and name are
        // non-empty, and anchor clicks go to the count callback.
        message.setContent(StringKit.allNotEmpty(inBubbleLink.url, inBubbleLink.name) ? popup.content + "  <a href='customonclick:" + inBubbleLink.url + "' style='color:#ffa92d'>" + inBubbleLink.name + "</a>" : popup.content, ResourceIds.getColor("m4399_ope_color_ffffff"), 2.5f, 13);
        // Seconds become milliseconds: 10 gives 10000.
        bubble.setNegativeCountdown(popup.negativeText, popup.countdownSeconds * 1000L);
        // The x offset is the nav-bar inset unless the orientation is portrait and the nav bar
        // height is 0, in which case it is 0.
        bubble.setWidth(activity.getResources().getDimensionPixelOffset(ResourceIds.getDimen("m4399_ope_banner_width"))).setX((!OperateSdk4.getInstance().getAccountCallback().isPortrait() || StatusBarHelper.getNavBarHeight() != 0) ? NavigationBarUtils.getNavBarInset(false, activity) : 0).show(true);
        return bubble;
    }
}
