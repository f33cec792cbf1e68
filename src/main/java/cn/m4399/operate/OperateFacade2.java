package cn.m4399.operate;

import android.app.Activity;

public class OperateFacade2 {

    public interface Filter {
        boolean accept(OrderFinished orderFinished);
    }

    /**
     * Get the current version of operate sdk.
     *
     * @return the sdk version
     */
    public static String getVersion() {
        return OperateSdk4.getSdkVersion();
    }

    /**
     * Initialize the operation sdk.
     *
     * @param appCxt     the activity.
     * @param account    the operate config.
     * @param initListener     the InitListener, callback when init finished.
     */
    public static void init(Activity appCxt, final OperateConfig account,
                            final InitListener initListener) {
        OperateSdk4.getInstance().setAccountCallback(account);
        // Register to receive the account status event.
        OperateSdk4.getInstance().openAccountCenter(appCxt, new OrientationListenerAdapter() {
            @Override public void onLoginUser(boolean isCanceled, UserInfo userInfo) {
                initListener.onInitFinished();
            }
        });
    }

    public static void launchWithCallback(Activity factCxt,
                                          ActionCallback<AccountInfo> actionCallback) {
        OperateFacade3.checkUpgrade(factCxt, actionCallback);
    }

    public static void launch(Activity factCxt, PayOrder2 payOrder2, OperateSdk4.ResultCallback result) {
        OperateSdk4.getInstance().payOnMainThread(factCxt, payOrder2, result);
    }

    public static void request(AccountInfo appCxt, ActionCallback<Void> actionCallback) {
        OperateFacade3.upgradeGame(appCxt, actionCallback);
    }

    public static void query(AccountInfo appCxt, final ActionCallback<Void> actionCallback) {
        OperateFacade3.upgradeGameSilently(appCxt, actionCallback);
    }

    /**
     * 推送支付结果
     *
     * @param filter 对订单进行过滤
     */
    public static void notifyResult(@androidx.annotation.NonNull Filter filter) {
        RechargeManager.getInstance().setFilter(filter);
    }

}
