/*
 * Broadcast helpers for closing the user center dialog, plus padding for its content view.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;

public class UserCenterDialog {

    /**
     * Built when the class loads, so the account callback must be set in OperateSdk4 before this
     * class is first used.
     */
    private static final String closeAction = "close.user.center.html.dialog" + OperateSdk4.getInstance().getAccountCallback().getGameKey();
    private static int paddingTop, paddingLeft;

    public static IntentFilter closeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        return filter;
    }

    public static void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeAction));
        DialogWindowHelper.sendCloseBroadcasts(activity);
    }

    public static void applyPadding(Activity activity, View view, boolean fullScreen) {
        CornerLinearLayout content = view.findViewById(ResourceHelper2.findId("m4399_ope_id_ll_container"));
        // An empty listener makes the container consume its own clicks so they do not reach views
        // behind it.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consumes clicks on the container.
            }
        });
        content.setCornerDisabled(fullScreen);
        if (fullScreen || !AppCheck.isActivityAlive(activity)) {
            return;
        }

        boolean landscape = OperateSdk4.getInstance().getAccountCallback().isPortrait();
        // Computed once and cached in static fields, using the orientation value from the first
        // call; zero means not yet computed.
        if (paddingTop == 0) {
            int shortSideSize = ResourceHelper2.getScreenShortSide();
            int longSideSize = ResourceHelper2.getScreenLongSide();
            int width = landscape ? Math.min(shortSideSize, longSideSize) : Math.max(shortSideSize, longSideSize);
            int height = landscape ? Math.max(shortSideSize, longSideSize) : Math.min(shortSideSize, longSideSize);
            paddingLeft = width - DialogWindowHelper.getWindowDimension(activity.getWindow(), "viceWidth");
            // Example: sides of 1080 and 1920 with landscape true give width 1080, height 1920 and
            // paddingTop 3*1920/16 = 360.
            paddingTop = 3 * height / 16;
        }

        // paddingLeft is applied as right padding when landscape is false; otherwise only the top
        // padding is set.
        view.setPadding(0, landscape ? paddingTop : 0, landscape ? 0 : paddingLeft, 0);
    }
}
