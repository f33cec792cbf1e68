/*
 * Drives SDK start-up as a static state machine. initialize() moves state from idle to
 * initializing, then loadSdk sets up the network client once, loads the native library and calls
 * SdkCore.initSdk. Outside cloud mode, a successful start continues through asynchronous
 * callbacks: checkUpgrade, then checkMaintain, then postInit, which verifies the login. finishInit
 * marks the state initialized and hands a UserInfo to the account listener through deliverResult,
 * at most once per run. A later call with the same game key only redelivers the current user. All
 * members are static, so one state is shared process-wide.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import cn.m4399.operate.account.LoginInterceptor;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.main.upgrade.Upgrader;
import cn.m4399.operate.pad.flow.GameFlowHelper;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ContentType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Entry of the SDK initialization: configures the network layer, loads the native library
 * and runs the upgrade, maintenance and login checks.
 */
public class OperateSdk3 {

    /**
     * Values for state. initialize refuses while INITIALIZING and finishInit moves to INITIALIZED.
     * The only path in this class back to IDLE is the cloud boot failure.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;

    static {
        OperateSdk2.log(SdkCore.MODULE_NAME, "release");
    }

    protected static int state = STATE_IDLE;

    /**
     * Each row holds two host names. The table and checkUrls go to setHosts, and the listener
     * below sends an error report naming the previous and current domain whenever a switch is
     * reported.
     */
    private static final String[][] domainReplacements = new String[][]{
            {"m.api.example", "ext-sdk.api2.example"},
            {"apps.sdk.example", "ext-fcm.fcmapi2.example"},
            {"sdk-tj.img.example", "ext-tj-sdk.api2.example"},
            {"ptlogin.sdk.example", "extlogin.sdk.example"},
    };
    private static final String[] checkUrls = new String[]{
            "https://m.api.example/resource/openapiv2/check.html"
    };
    /**
     * Guards doInit separately from state and is set only after the options and product info are
     * installed. The network setup therefore runs once per process, even when initialize starts a
     * fresh load for another game key.
     */
    private static boolean initialized;

    /**
     * Builds the request tag from three preference values. Any value not matched below, including
     * the default 0, adds nothing. Example: server 1, branch 2, fcm 0 gives "exampleandroid
     * ExampleOperateSDK Environment:Test-y".
     */
    private static ContentType createNetworkConfig() {
        // Environment switches stored in preferences are appended to the base tag.
        int serverEnvironment = PreferenceHelper.readInt("server_environment_key", 0);
        int serverBranch = PreferenceHelper.readInt("server_branch_key", 0);
        int fcmEnvironment = PreferenceHelper.readInt("fcm_environment_key", 0);
        String contentType = "exampleandroid ExampleOperateSDK";
        if (serverEnvironment == 1) {
            contentType += " Environment:Test";
        } else if (serverEnvironment == 2) {
            contentType += " Environment:Lct";
        } else if (serverEnvironment == 3) {
            contentType += " Environment:Gray";
        }
        // The branch suffix is appended even when no environment was added. For example, server 0
        // with branch 1 ends the tag with "ExampleOperateSDK-x".
        if (serverBranch == 1) {
            contentType += "-x";
        } else if (serverBranch == 2) {
            contentType += "-y";
        }
        if (fcmEnvironment == 1) {
            contentType += " Environment:fcm_test";
        } else if (fcmEnvironment == 2) {
            contentType += " Environment:fcm_beiyong";
        } else if (fcmEnvironment == 3) {
            contentType += " Environment:fcm_lct";
        }
        return new ContentType(contentType);
    }

    public static void doInit(Activity activity, OperateConfig config) {
        if (initialized) {
            return;
        }

        Logger.errorObject(config);

        OperateSdk2.Options options = new OperateSdk2.Options(activity.getApplicationContext());
        options.setAppId(config.getGameKey())
                .setSdkName(SdkCore.MODULE_NAME)
                .setSdkTag(ResourceUtils2.getString(ResourceUtils2.getId("m4399_ope_init_prompt_sdk_name")))
                .setSdkVersion(SdkCore.getVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .addInterceptor(createNetworkConfig())
                .addInterceptor(UnionLoginManager.getInstance().getUserAgentRequest())
                .setLogLevel(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setBuildCode(ResourceUtils2.getAnimId("m4399_ope_support_slide_in_right"))
                .setCacheSize(ResourceUtils2.getAnimId("m4399_ope_support_slide_out_left"))
                .setRetryCount(ResourceUtils2.getAnimId("m4399_ope_support_slide_in_left"))
                .setThreadCount(ResourceUtils2.getAnimId("m4399_ope_support_slide_out_right"))
                .setConnectTimeout(ResourceUtils2.getStyleId("m4399.Anim.Slide"))
                .setTestMode(config.isCompatNotch())
                .setUploadCrash(true)
                // Backup hosts
                .setHosts(domainReplacements, checkUrls, new DomainRecovery.DomainChangeListener() {
                    @Override
                    public void onDomainChanged(String oldDomain, String newDomain) {
                        new ErrorReporter().withAction("net.domain_recovery")
                                .withKeyValue("prev", oldDomain)
                                .withKeyValue("current", newDomain)
                                .send();
                    }
                });

        // The options must be fully built before init. Product info is installed afterwards.
        OperateSdk2.init(options);

        // Each getter reads the current SdkCore user when it is called, so the values follow later
        // logins rather than the user present at init.
        OperateSdk2.setProductInfo(new OperateSdk2.ProductInfo() {
            @Override
            public String getSdkId() {
                return SdkCore.getInstance().getUser().state;
            }

            @Override
            public String getSdkKey() {
                return SdkCore.getInstance().getUser().uid;
            }

            @Override
            public String name() {
                return SdkCore.getInstance().getUser().name;
            }
        });

        initialized = true;
    }

    /**
     * Only an invalid login result acts. Init is finished with an empty user first, then the
     * intercept dialog is shown. A valid user triggers nothing in this method.
     */
    private static void verifyUser(final Activity activity) {
        SdkCore.getInstance().loginWithActivity(activity, new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (!result.getData().isValid()) {
                    OperateSdk3.finishInit(false, new UserInfo());
                    LoginInterceptor.showInterceptDialog(activity);
                }
            }
        });
    }

    /**
     * Order matters here. The network layer is set up first, and the pay API is initialised only
     * after the native library has loaded. A load failure finishes init with an empty user and
     * stops.
     */
    private static void loadSdk(final Activity activity, final OperateConfig config) {
        doInit(activity, config);
        disableHiddenApiWarning();
        if (!loadNativeLibrary()) {
            finishInit(false, new UserInfo());
            return;
        }
        PayApi.initPayApi();

        final SdkCore sdkCore = SdkCore.getInstance();
        sdkCore.initSdk(activity, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                UserInfo user;
                if (!result.isSuccess()) {
                    // In cloud mode a failed boot resets state to IDLE so initialize can run
                    // again. The result goes straight to the listener without marking the SDK
                    // initialized.
                    if (config.isForCloud()) {
                        AppNavigator.showToast(ResourceUtils2.getId("m4399_ope_pay_cloud_error_init"));
                        // booting failed, stop immediately.
                        state = STATE_IDLE;
                        deliverResult(false, new UserInfo());
                        return;
                    }
                    // Outside cloud mode a failure shows an error and exits the app. It then
                    // finishes init with an empty user, which leaves state at INITIALIZED.
                    AppNavigator.showToast(ResourceUtils2.getId("m4399_ope_init_config_error"));
                    AppUtils.exitApp(sdkCore.getActivity());
                    user = new UserInfo();
                } else {
                    // The lint runs only when checks are enabled and cloud mode is off. It
                    // receives the launch info prompt.
                    if (config.isCheckEnable() && !config.isForCloud()) {
                        SdkLint lint = new SdkLint(activity.getApplicationContext(),
                                config.isDebugEnabled(),
                                sdkCore.getLaunchInfo().prompt);
                        lint.runChecks(activity);
                    } else {
                        Logger.error("EXAMPLE OPERATE WARNING: sdk checker disabled, check developer guide carefully...");
                    }
                    // Cloud mode ends here with an empty user. Otherwise control moves on to
                    // checkUpgrade, and this callback does not call finishInit.
                    if (config.isForCloud()) {
                        user = new UserInfo();
                    } else {
                        checkUpgrade(activity, sdkCore.getLaunchInfo());
                        return;
                    }
                }
                finishInit(false, user);
            }
        });
    }

    /**
     * The dialog shows only when both the switch and the state flag are set. postInit runs either
     * way: at once, or after the dialog is dismissed.
     */
    private static void checkMaintain(final Activity activity, final ConfigModel config) {
        final ConfigModel.MaintainConfig mc = config.maintain;
        if (!mc.switched || !mc.state) {
            postInit(activity);
            return;
        }

        MaintainDialog dialog = new MaintainDialog(activity, mc.url, mc.title, mc.cancelable);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                postInit(activity);
            }
        });
        dialog.show();
    }

    /**
     * Idempotent. Once the first call has set INITIALIZED, later calls deliver nothing, so only
     * the first outcome reaches the listener through this method.
     */
    public static void finishInit(boolean killProcess, UserInfo userInfo) {
        if (isInitialized()) {
            return;
        }

        state = STATE_INITIALIZED;
        deliverResult(killProcess, userInfo);
    }

    public static boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    /**
     * disable unsupported hidden api warning
     */
    @SuppressLint("PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi")
    private static void disableHiddenApiWarning() {
        // Nothing is done up to API 27 (O_MR1).
        if (DeviceInfo.sdkInt <= Build.VERSION_CODES.O_MR1) {
            return;
        }

        try {
            Class<?> vmDebug = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declareMethod = vmDebug.getDeclaredConstructor(String.class);
            declareMethod.setAccessible(true);

            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);

            Object activityThreadObj = currentActivityThread.invoke(null);
            // Sets ActivityThread's mHiddenApiWarningShown flag to true on the current thread
            // object. Any reflection failure is swallowed and start-up continues.
            Field mHiddenApiWarningShown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThreadObj, true);
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Handles three cases. A call while INITIALIZING is refused. A call after INITIALIZED with the
     * same game key updates the activity and redelivers the current user. Any other call,
     * including one with a different key, starts a fresh load.
     */
    public static void initialize(Activity activity, OperateConfig config) {
        if (state == STATE_INITIALIZING) {
            Logger.error(SdkCore.MODULE_NAME + " is initializing, refuse this time!!!");
            return;
        }

        if (state == STATE_INITIALIZED) {
            final String final_app_key = SdkCore.getInstance().getLaunchInfo().appId;
            Logger.verbose(SdkCore.MODULE_NAME + " %s had initialized, while current is %s", final_app_key, config.getGameKey());
            if (final_app_key.equals(config.getGameKey())) {
                SdkCore.getInstance().updateActivity(activity);
                final UserModel account = SdkCore.getInstance().getUser();
                // Passes the account's validity as the listener's first flag.
                deliverResult(account.isValid(), account.toUser());
                return;
            }
        }

        // Set before loading, so a second call made while callbacks are still pending is refused.
        state = STATE_INITIALIZING;

        loadSdk(activity, config);
    }

    /**
     * Every result in this class reaches the game's account listener through here: from
     * finishInit, from the cloud failure path and from the redelivery in initialize.
     */
    private static void deliverResult(boolean killProcess, UserInfo userInfo) {
        OperateSdk4.getInstance().getAccountListener().onLoginUser(killProcess, userInfo);
    }

    /**
     * The verify result is ignored. Login verification, the session monitor and, when pay is
     * switched on, the recharge reset all run whatever the flow check returns.
     */
    private static void postInit(final Activity activity) {
        GameFlowHelper.startVerify(activity, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                verifyUser(activity);

                SdkCore sdkCore = SdkCore.getInstance();
                new SessionMonitor().start();

                if (sdkCore.getLaunchInfo().pay.switched) {
                    RechargeManager.getInstance().reset();
                }
            }
        });
    }

    /**
     * Code 200 with an ok payload shows the upgrade dialog and continues on dismiss. Code 200 with
     * a payload that is not ok falls through to the 610/10501 branch and checks maintenance at
     * once. Any other code only logs, so checkMaintain and postInit are not reached from this
     * path.
     */
    private static void checkUpgrade(final Activity activity, final ConfigModel config) {
        // Quick check upgrade after sdk initialized.
        if (config.update.switched) {
            Upgrader.queryUpgradeInfo(new ResponseCallback<UpgradeModel>() {
                @Override
                public void onResult(Result<UpgradeModel> result) {
                    switch (result.getCode()) {
                        case 200:
                            if (result.getData().isCodeOk()) {
                                // show upgrade dialog
                                Upgrader.showUpgradeDialog(result.getData(), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        checkMaintain(activity, config);
                                    }
                                });
                                return;
                            }
                        case 610:
                        case 10501:
                            checkMaintain(activity, config);
                            break;
                        default:
                            Logger.verbose("Quick check upgrade failed: %s", result.getMessage());
                            break;
                    }
                }
            });
        } else {
            // With upgrade switched off, control goes straight to the maintenance check.
            checkMaintain(activity, config);
        }
    }

    /**
     * Any Throwable, including a missing library, yields false instead of propagating.
     */
    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
