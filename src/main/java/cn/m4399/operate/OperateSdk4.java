/*
 * Singleton entry point whose public methods delegate to static OperateFacade3 calls, often under
 * names that differ from the call they make: the methods named like activity lifecycle callbacks,
 * such as onStart or onPause, each open an SDK screen instead. The instance keeps the
 * OperateConfig and AccountListener; getConfig reads the game key from that config, setServer3
 * requires it to be set, and openAccountCenter passes it on. Call setAccountCallback before those
 * methods, or the key is empty, setServer3 only logs, and openAccountCenter receives null.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.api.TripleHolder;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;

public class OperateSdk4 {
    // 单例对象
    private static OperateSdk4 instance;

    /**
     * Holds the OperateConfig whose game key getConfig reports; null until setAccountCallback
     * runs.
     */
    private OperateConfig accountCallback;
    /**
     * Set only by openAccountCenter and exposed through getAccountListener.
     */
    private AccountListener accountListener;

    private OperateSdk4() {
    }

    /**
     * Lazy creation under the class lock gives every caller the same instance even on first
     * concurrent calls.
     */
    public static OperateSdk4 getInstance() {
        synchronized (OperateSdk4.class) {
            if (instance == null) {
                instance = new OperateSdk4();
            }
        }
        return instance;
    }

    /**
     * Authenticates with a server id and key through OperateFacade3; the callback may be null.
     */
    public static void init(@NonNull String serverId, @NonNull String serverKey, @Nullable OperateErrorCallback callback) {
        OperateFacade3.authenticateWithCode(serverId, serverKey, callback);
    }

    // 回调接口

    public interface AccountListener {
        /**
         * Callbacks for login, login with user data and logout results, stored by
         * openAccountCenter.
         */
        void onLogin(boolean result);

        void onLoginUser(boolean result, UserInfo user);

        void onLogout(boolean result, UserInfo user);
    }


    public void setAccountCallback(OperateConfig accountCallback) {
        this.accountCallback = accountCallback;
    }

    public OperateConfig getAccountCallback() {
        return accountCallback;
    }

    public final AccountListener getAccountListener() {
        return accountListener;
    }


    public static String getSdkVersion() {
        return SdkCore.getVersion();
    }

    /**
     * The game as the api entry points name it: client id and game name from the launch config
     * (empty before it has loaded), and the game key.
     */
    public static TripleHolder getConfig() {
        ConfigModel launchInfo = SdkCore.getInstance().getLaunchInfo();
        OperateConfig config = getInstance().getAccountCallback();
        String gameKey = config == null ? "" : config.getGameKey();
        // With no launch info yet and no config, this returns three empty strings; with a config
        // only, the game key is filled and the other two are empty.
        return launchInfo == null || launchInfo.basic == null ? new TripleHolder("", "", gameKey)
                : new TripleHolder(launchInfo.basic.clientId, launchInfo.basic.gameName, gameKey);
    }

    public void showPanel(Activity activity) {
        OperateFacade3.showFloatingEntry(activity);
    }

    public void showPanelByType(Activity activity, int type) {
        OperateFacade3.openForumTab(activity, type);
    }

    public void showPanelWithMessage(Activity activity, int type, String msg) {
        OperateFacade3.openGameBoxTab(activity, type, msg);
    }

    /**
     * Quits the game through OperateFacade3.quitGame, reporting through the boolean callback.
     */
    public void logout(Activity activity, BoolCallback callback) {
        OperateFacade3.quitGame(activity, callback);
    }

    /**
     * Starts OperateFacade3.login with the user callback.
     */
    public void exit(Activity activity, UserCallback callback) {
        OperateFacade3.login(activity, callback);
    }

    public UserInfo getCurrentUser() {
        return OperateFacade3.getCurrentUser();
    }

    public void checkUpdate(Activity activity, final ActionCallback<AccountInfo> callback) {
        OperateFacade3.checkUpgrade(activity, callback);
    }

    public void submitData(AccountInfo accountInfo, final ActionCallback<Void> callback) {
        OperateFacade3.upgradeGame(accountInfo, callback);
    }

    public void showWithParams(Activity activity, Map<String, String> params) {
        OperateFacade3.startExtension(activity, params);
    }

    public void showWithParamsAndCallback(Activity activity, Map<String, String> params, ResultCallback callback) {
        OperateFacade3.cloudPay(activity, params, callback);
    }

    /**
     * Returns false and logs an error when AppCheck reports the activity not alive;
     * payOnMainThread is its only caller.
     */
    private static boolean isActivityValid(Activity activity) {
        if (!AppCheck.isActivityAlive(activity)) {
            Log.e(SdkCore.MODULE_NAME, "Activity cannot be null or isFinishing");
            return false;
        }
        return true;
    }

    /**
     * Releases the view that createView obtained from openAuthenticateView.
     */
    public void release() {
        OperateFacade3.releaseAuthenticateView();
    }

    public void onStart(Activity activity) {
        OperateFacade3.openPersonalCenter(activity);
    }


    public void onPause(Activity activity) {
        OperateFacade3.showSettings(activity);
    }

    public void onResume(Activity activity) {
        OperateFacade3.openGameBoxWithDefault(activity);
    }

    public void setServer3(String customizeChannel) {
        // Both a stored config and a ready SDK context are required; otherwise the channel is
        // dropped and only a debug line is logged.
        if (getInstance().getAccountCallback() != null && SdkCore.getInstance().isContextReady()) {
            AccountFacade.setServer2(customizeChannel);
        } else {
            Logger.debug("not init or sdk process is killed,method:setServer()");
        }
    }

    public void clearCache() {
        OperateFacade3.logoutAccount();
    }

    public void attachCallback(Activity activity, OperateErrorCallback callback) {
        OperateFacade3.bindPhone(activity, callback);
    }

    public void attachUserCallback(Activity activity, UserCallback callback) {
        OperateFacade3.loginWithUser(activity, callback);
    }

    public void initWithConfig(Activity activity, OperateConfig config, OperateErrorCallback callback) {
        OperateFacade3.init(activity, config, callback);
    }

    public void openAccountCenter(Activity activity, AccountListener listener) {
        // Stored before initialisation so getAccountListener already returns it while initSDK
        // runs.
        this.accountListener = listener;
        OperateFacade3.initSDK(activity, getAccountCallback(), listener);
    }


    /**
     * Starts the recharge on the UI thread; if the activity check fails nothing is posted and the
     * callback never receives a result.
     */
    public void payOnMainThread(final Activity activity, final PayOrder2 order, final ResultCallback callback) {
        // 在主线程启动支付
        if (isActivityValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RechargeManager.getInstance().recharge(activity, order, callback);
                }
            });
        }
    }


    public void pay(Activity activity, int type, String productName, String money, final ResultCallback callback) {
        // The money string becomes the order's commodity value alongside the type and product
        // name.
        PayOrder2 order = new PayOrder2(type, productName).setCommodity(money);
        payOnMainThread(activity, order, callback);
    }

    /**
     * Authenticates with game key and secret through OperateFacade3; the callback may be null.
     */
    public static void preload(@NonNull String gameKey, @NonNull String gameSecret, @Nullable OperateErrorCallback initCallback) {
        OperateFacade3.authenticateWithSecret(gameKey, gameSecret, initCallback);
    }

    public void onCreate(Activity activity) {
        OperateFacade3.openGameBoxWithEmptyName(activity);
    }

    public void uploadData(AccountInfo accountInfo, final ActionCallback<Void> callback) {
        OperateFacade3.upgradeGameSilently(accountInfo, callback);
    }

    public void onStop(Activity activity) {
        OperateFacade3.openGameBoxPoint(activity);
    }

    public void onDestroy(Activity activity) {
        OperateFacade3.openGameBoxNews(activity);
    }

    public void onNewIntent(Activity activity) {
        OperateFacade3.openGameBoxDefault(activity);
    }

    public void releaseActivity(Activity activity) {
        OperateFacade3.openGameBoxHome(activity);
    }

    /**
     * Returns the authenticate view built for the given orientation, wired to both callbacks.
     */
    public View createView(Activity activity, String orientation, OperateErrorCallback cb, OperateErrorCallback cb2) {
        return OperateFacade3.openAuthenticateView(activity, orientation, cb, cb2);
    }

    public interface BoolCallback {

        void onResult(boolean result);
    }

    /**
     * Receives the outcome, order type and message of a payment started by pay or payOnMainThread.
     */
    public interface ResultCallback {
        void onResult(boolean result, int orderType, String msg);
    }

    /**
     * Reports OperateFacade3.isLogged, the facade's logged-in state.
     */
    public boolean isInitialized() {
        return OperateFacade3.isLogged();
    }

    public void attachErrorCallback(Activity activity, OperateErrorCallback callback) {
        OperateFacade3.authenticate(activity, callback);
    }

    public void showNotice(OperateErrorCallback callback) {
        OperateFacade3.bindPhoneState(callback);
    }

    /**
     * Receives login outcome, a status code and the user info.
     */
    public interface UserCallback {
        void onResult(boolean result, int status, UserInfo userInfo);
    }
}
