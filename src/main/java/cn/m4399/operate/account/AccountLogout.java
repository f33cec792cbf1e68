/*
 * Ends the current user's login. Both entry points report the logout to the server when the user
 * is valid, reset the SDK login session if one exists, clear account facade state and notify any
 * registered account listener. logout goes through clearUser and always reports onLogin(false).
 * logoutUser also calls finishInit with an empty UserInfo, stops the anti-cheat watch and then
 * passes the activity to the intercept dialog.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateSdk3;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

class AccountLogout {
    private static final String LOGOUT_URL = "https://m.4399api.com/openapiv2/oauth-out.html";

    /**
     * 注销当前用户，置空本地存储的登录信息。
     */
    static void logout() {
        UserModel user = SdkCore.getInstance().getUser();
        clearUser(user, true);
        OperateSdk4.AccountListener listener = OperateSdk4.getInstance().getAccountListener();
        if (null != listener) {
            listener.onLogin(false);
        }
    }

    /**
     * The request body is the pair SdkCore looks up for the user's uid plus the user's state,
     * posted to the logout URL through executeSilently.
     */
    private static void reportLogout(UserModel u) {
        Map<String, String> map = SdkCore.getInstance().lookupPair(u.uid);
        map.put("state", u.state);
        ApiRequest.post().setUrl(LOGOUT_URL).addBodyParams(map).executeSilently();
    }

    /**
     * clearServerSession only decides whether AccountFacade.logout runs. The server report depends
     * on the user being valid, and the session reset depends on a session being present. The
     * stored "key_cloud_ext" value is emptied in every case.
     */
    static void clearUser(UserModel user, boolean clearServerSession) {
        if (user.isValid()) reportLogout(user);
        if (null != SdkCore.getInstance().getLoginSession()) {
            SdkCore.getInstance().getLoginSession().logout();
        }
        if (clearServerSession) {
            AccountFacade.logout();
        }

        PreferenceHelper.writeString("key_cloud_ext", "");
    }

    /**
     * 退出登录
     *
     * @param disconnect 通知帐号监听器时传递的状态
     */
    static void logoutUser(boolean disconnect) {
        // Order: reset the session, notify the server, clear facade state, reset init, stop the
        // anti-cheat check, notify the listener, then offer the intercept dialog once state is cleared.
        UserModel user = SdkCore.getInstance().getUser();
        if (user.isValid()) {
            // Reset the login session.
            if (null != SdkCore.getInstance().getLoginSession()) {
                SdkCore.getInstance().getLoginSession().logout();
            }
            // Notify server of logout
            Map<String, String> map = SdkCore.getInstance().getSavedPair();
            // This path builds the body from the saved pair rather than from the uid lookup used
            // by reportLogout.
            map.put("state", user.state);
            ApiRequest.post().setUrl(LOGOUT_URL).addBodyParams(map).executeSilently();
        }
        AccountFacade.logout();
        OperateSdk3.finishInit(false, new UserInfo());
        SdkCore.getInstance().getAntiCheat().stopWatch();

        OperateSdk4.AccountListener listener = OperateSdk4.getInstance().getAccountListener();
        if (null != listener) {
            // Unlike logout, the caller chooses the value passed to onLogin.
            listener.onLogin(disconnect);
        }

        LoginInterceptor.showInterceptDialog(SdkCore.getInstance().getActivity());
    }
}
