/*
 * Holds the SDK's single shared state, created eagerly at class load, and forwards most calls to
 * its DeviceProvider (settings) or UserManager (accountManager). initSdk must come first: it
 * remembers the activity weakly, prepares settings, creates the coupon manager and runs the init
 * flow. On a successful, non-cloud result, it also starts the anti helpers, applies statistics
 * timeouts and creates the AppStateMonitor session. Until then getLoginSession returns null and
 * needsRefresh returns true. AssistController wraps the same UserManager, so both see one user
 * state.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.anti.AntiController;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.main.comment.CommentPrompt;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Observer;

public class SdkCore {
    public static final String SERVER_BRANCH_KEY = "server_branch_key";
    public static final String FCM_ENVIRONMENT_KEY = "fcm_environment_key";
    public static final String SERVER_ENVIRONMENT_KEY = "server_environment_key";
    public static final String GAME_PACKAGE_NAME_KEY = "game_package_name_key";
    public static final String PAY_API_ENV_KEY = "pay_api_env";
    public static final String GAME_MOCK_SM_KEY = "game_mock_sm_key";

    /**
     * Stripping the prefix turns "cn.m4399.operate" into "operate".
     */
    public static final String MODULE_NAME = "cn.m4399.operate".replace("cn.m4399.", "");
    private static final SdkCore INSTANCE = new SdkCore();

    private final SdkInitFlow launcher = new SdkInitFlow();
    final DeviceProvider settings;
    private final UserManager accountManager;
    private final AssistController accountWrapper;
    private final AntiController antiCheat;
    private OperateErrorCallback delegate;

    private CouponDelayManager loginSession;
    private final StatusBarHelper eventTracker;
    public SwitchState switchState;
    private ResponseCallback<Void> initCallback;
    public CommentPrompt mainModule;

    public ResponseCallback<Void> resultCallback;
    public CloudGameCouponViewProvider couponProvider;

    private AppStateMonitor session;
    private WeakReference<Activity> activityRef;

    private SdkCore() {
        settings = new DeviceProvider();
        accountManager = new UserManager();
        // Shares accountManager so the wrapper and SdkCore read and change the same user.
        accountWrapper = new AssistController(accountManager);
        antiCheat = new AntiController();
        eventTracker = new StatusBarHelper();
        loginSession = null;
        switchState = new SwitchState();
        mainModule = new CommentPrompt();
        couponProvider = new CloudGameCouponViewProvider();
    }

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        // SDK 版本号。
        String version = "3.14.4".replace("-SNAPSHOT", "");
        return version + ".574";
    }

    public ConfigModel getLaunchInfo() {
        return launcher.config;
    }

    public Params<String, String> lookupPair(String token) {
        return settings.buildParamsForUid(token);
    }

    public String getStoredValue() {
        return settings.getChannel();
    }

    public void initSdk(final Activity activity,
            final ResponseCallback<Void> callback) {
        // A weak reference lets the activity be collected even though this singleton lives for the
        // whole process.
        activityRef = new WeakReference<>(activity);

        settings.init();
        // Each initSdk call replaces any earlier CouponDelayManager.
        loginSession = new CouponDelayManager();
        eventTracker.applyStatusBarForCurrent();

        launcher.start(activity, new ResponseCallback<ConfigModel>() {
            @Override
            public void onResult(Result<ConfigModel> result) {
                // The failure is wrapped into a Void result and passed on; session stays unset.
                if (!result.isSuccess()) {
                    callback.onResult(new Result<>(result));
                    return;
                }
                // In cloud mode success is reported at once, and the anti helpers, redirect,
                // statistics timeout and session monitor are all skipped.
                if (isSdkEnabled()) {
                    callback.onResult(Result.SUCCESS);
                    return;
                }
                antiCheat.initHelpers();
                new GameCenterLauncher().resolveRedirect();

                // getData is read only after success; this line assumes the config carries a
                // statistics block.
                ConfigModel.StatisticsConfig config = result.getData().statistics;
                AppUtils.setForegroundCacheTimeout(config.foregroundTime);
                // watcherTime feeds the monitor that needsRefresh later consults.
                session = new AppStateMonitor(config.watcherTime);
                callback.onResult(Result.SUCCESS);
            }
        });
    }

    public void updateActivity(Context context) {
        // Non-activity contexts such as the application context are ignored, and the last activity
        // is kept.
        if (!(context instanceof Activity)) {
            return;
        }
        // The reference is replaced when none is held, when a different activity is passed, or
        // when the old one was collected, since get then returns null and never equals context.
        if (activityRef == null || context != activityRef.get()) {
            activityRef = new WeakReference<>((Activity) context);
        }
    }

    public void setUser(UserModel user) {
        accountManager.saveUser(user);
    }

    public void setInitCallback(ResponseCallback<Void> callback) {
        initCallback = callback;
    }

    public void setDelegate(OperateErrorCallback delegate) {
        this.delegate = delegate;
    }

    public void login(String channel, String deviceId, ResponseCallback<UserModel> callback) {
        accountManager.loadUser(channel, deviceId, callback);
    }

    public void signInWithCode(String deviceId, String channel, String auth,
            ResponseCallback<LoginResponse> callback) {
        accountManager.loginByRefreshToken(deviceId, channel, auth, callback);
    }

    public void addAccountObserver(Observer observer) {
        accountManager.addObserver(observer);
    }

    public AssistController getAccountWrapper() {
        return accountWrapper;
    }

    public OperateErrorCallback getDelegate() {
        return delegate;
    }

    public String getStoredSecret() {
        return settings.getDeviceIdentifier();
    }

    public UserModel getUser() {
        // Use empty user to avoiding NPE.
        return accountManager.user == null ? new UserModel() : accountManager.user;
    }

    public ResponseCallback<Void> getInitCallback() {
        return initCallback;
    }

    public boolean isContextReady() {
        return OperateSdk2.getAppContext() != null;
    }

    public boolean isLoggedIn() {
        // Requires a stored user whose isValid is true; the placeholder from getUser never counts.
        return accountManager.user != null && accountManager.user.isValid();
    }

    public boolean needsRefresh() {
        // With no monitor yet, either before initSdk succeeds or in cloud mode, the answer is
        // always true.
        if (session == null) {
            return true;
        }
        return session.isActive();
    }

    public AppStateMonitor getSession() {
        return session;
    }

    public CouponDelayManager getLoginSession() {
        return loginSession;
    }

    public String getPayEnvironment() {
        return settings.getUdid();
    }

    @NonNull
    @Override
    public String toString() {
        // getUser never returns null, so this cannot throw on a logged-out state.
        return "Device: \n" + getDeviceInfo() + "\n" + getUser().toString();
    }

    public AntiController getAntiCheat() {
        return antiCheat;
    }

    public long getLastLoginTime() {
        return accountManager.lastUpdateTime;
    }

    public String getSerial() {
        return settings.getDeviceModel();
    }

    public Params<String, String> getSavedPair() {
        return settings.getParams();
    }

    public void storeValue(String udid) {
        settings.saveUdid(udid);
    }

    public void clearSettings() {
        // Re-runs init on the device provider's smDevice member rather than rebuilding settings.
        settings.smDevice.init();
    }

    public void loginWithActivity(Activity act, ResponseCallback<UserModel> callback) {
        accountManager.login(act, callback);
    }

    public void removeAccountObserver(Observer obs) {
        accountManager.deleteObserver(obs);
    }

    public void setDeviceId(String did) {
        settings.setUserInfo(did);
    }

    public void updateUser(final UserModel user) {
        accountManager.updateUser(user);
    }

    public void requestLogin(ResponseCallback<UserModel> callback) {
        accountManager.refreshUser(callback);
    }

    public String getAppKey() {
        return settings.getEnvIdentifier();
    }

    public String getDeviceInfo() {
        return settings.getUserInfo();
    }

    public void logout() {
        accountManager.clearUser();
    }

    public boolean isSdkEnabled() {
        // Dereferences the account callback directly, so a config must be set before this is
        // called.
        return OperateSdk4.getInstance().getAccountCallback().isForCloud();
    }

    public Activity getActivity() {
        // Returns null both before any activity is recorded and after the recorded one has been
        // collected.
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * A mutable flag that starts enabled; SdkCore exposes its one instance through the public
     * switchState field.
     */
    public static class SwitchState {

        private boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
