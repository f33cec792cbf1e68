package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.extension.index.LandscapeWebPage;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;

/**
 * OperateSdk5's delegate for the game-center account ("ou"): its state, its pages and its
 * events, which go to the action statistics.
 */
public class OuManager {
    private static final OuManager INSTANCE = new OuManager();

    public static OuManager getInstance() {
        return INSTANCE;
    }

    public boolean isBound() {
        return SdkCore.getInstance().isLoggedIn() && AppCheck.isGameCenterInstalled();
    }

    public void openWebPage(Activity activity, String url) {
        LandscapeWebPage.openOriented(activity, "", url, "follow_game");
    }

    /**
     * Reports the event to the action statistics (the message, a key or secret, stays here); a
     * non-null listener hears code 0 and the event once it is handed to the request queue.
     */
    public void recordEvent(String event, String msg, OperateErrorCallback listener) {
        SdkActionTracker.reportAction(event);
        if (listener != null) {
            listener.onError(0, event);
        }
    }

    public boolean isAuthReady() {
        ConfigModel launchInfo = SdkCore.getInstance().getLaunchInfo();
        return launchInfo != null && launchInfo.login != null && launchInfo.login.authLogin
                && AppCheck.isGameCenterInstalled();
    }
}
