/*
 * Starts the SDK by registering the account callback, opening the account center and saving the
 * game package. The listener's onInitFinished fires from the adapter's onLoginUser whether or not
 * login succeeded, so a null listener is rejected up front.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.pad.flow.GameFlowHelper;

public class OpeSdkInitializer {

    public static void init(final Activity activity, OperateConfig config,
                            final InitListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("OpeInitedListener must not be null");
        }
        final OrientationListenerAdapter adapter = new OrientationListenerAdapter() {
            @Override
            public void onLoginUser(boolean loginSuccess, UserInfo userInfo) {
                listener.onInitFinished();
            }
        };

        OperateSdk4.getInstance().setAccountCallback(config);
        OperateSdk4.getInstance().openAccountCenter(activity, adapter);
        GameFlowHelper.saveGamePackage(activity);
    }
}
