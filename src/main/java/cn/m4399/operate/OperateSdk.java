/*
 * Initialisation registers the config as the account callback, opens the account center, and tells
 * the listener initialisation finished each time the login-user callback fires, ignoring its
 * arguments.
 */
package cn.m4399.operate;

import android.app.Activity;

public class OperateSdk {
    public static String getVersion() {
        return OperateSdk4.getSdkVersion();
    }

    public static void init(Activity activity, OperateConfig operateConfig, InitListener listener) {
        OperateSdk4.getInstance().setAccountCallback(operateConfig);
        OperateSdk4.getInstance().openAccountCenter(activity, new OrientationListenerAdapter() {
            @Override
            public void onLoginUser(boolean replay, UserInfo user) {
                listener.onInitFinished();
            }
        });
    }
}
