/*
 * Static entry points into the operate SDK. Each public method runs private guards that log and
 * return false, then hands the work to a helper such as GameBoxLauncher, AccountFacade, Upgrader,
 * ActionLauncher or BindPhoneHelper, usually by posting a Runnable to the activity's UI thread.
 * Shared state lives in the SdkCore singleton: launch info, login state, last login time and a
 * stored activity. init passes the config to OperateSdk4 and shows the protocol dialog, and
 * initSDK calls OperateSdk3.initialize. Most other calls need isInited to be true, and many also
 * need a logged-in user. A failed check reaches a callback only where a method reports it
 * explicitly; otherwise it just logs and returns.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.main.authenticate.AuthFlow;
import cn.m4399.operate.main.share.ShareController;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.main.upgrade.Upgrader;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;

import java.util.Map;

public class OperateFacade3 {
    /**
     * Returns null when any check fails, so callers must handle a null view. The checks run left
     * to right and stop at the first failure, so only that one is logged. On success the view
     * comes from SdkCore's couponProvider.
     */
    public static View openAuthenticateView(Activity activity, String gbToken, OperateErrorCallback listener, OperateErrorCallback op) {
        if (!isActivityValid(activity) || !isInited() || !checkNotNull(gbToken, "authenticate gameBoxToken") || !checkNotNull(listener, "authenticate OpeResultListener kickOutListener") || !checkNotNull(op, "authenticate OpeResultListener verifyListener")) {
            return null;
        }
        return SdkCore.getInstance().couponProvider.createView(activity, gbToken, listener, op);
    }

    /**
     * Runs no guards at all before calling release on the provider, unlike the other entry points.
     */
    public static void releaseAuthenticateView() {
        SdkCore.getInstance().couponProvider.release();
    }

    /**
     * If gameBox.forumsValid is false, this shows a short toast on the UI thread and launches
     * nothing. A duration of 0 is Toast.LENGTH_SHORT.
     */
    public static void openForumTab(final Activity activity, int modelId) {
        // No activity or init guard runs here, so launch info is read from SdkCore directly.
        if (!SdkCore.getInstance().getLaunchInfo().gameBox.forumsValid) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, ResourceHelper.getString(ResourceHelper.findId("m4399_ope_main_game_have_no_forum")), 0).show();
                }
            });
            return;
        }
        // Chains the game detail resource, then a tool webview for modelId with the launch appId,
        // and posts the launch to the UI thread.
        new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).withToolWebview(modelId, SdkCore.getInstance().getLaunchInfo().appId, "extra_main_api").launchOnUiThread(activity);
    }

    /**
     * All four checks must pass, including a non-empty game key and a non-null listener. If any
     * fails, nothing is posted and no callback is made.
     */
    public static void initSDK(final Activity activity, final OperateConfig oc, OperateSdk4.AccountListener listener) {
        if (isActivityValid(activity) && checkNotNull(oc, "OpeConfig config")
                && checkNotEmpty(oc.getGameKey(), "String OpeConfig.mGameKey")
                && checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Initialization runs through runOnUiThread, so from a background thread
                    // isInited may still be false right after initSDK returns.
                    OperateSdk3.initialize(activity, oc);
                }
            });
        }
    }

    public static void cloudPay(final Activity activity, final Map<String, String> orderInfo, final OperateSdk4.ResultCallback payListener) {
        if (isActivityValid(activity) && isInited()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    RechargeManager.getInstance().cloudRecharge(activity, orderInfo, payListener);
                }
            });
        } else if (payListener != null) {
            payListener.onResult(false, 49, "Cloud pay failed: SDK had not init!");
        }
    }

    /**
     * Public guard used by most entry points. It logs on every failed call, so repeated calls
     * before init produce repeated log lines.
     */
    public static boolean isInited() {
        boolean inited = OperateSdk3.isInitialized();
        if (!inited) {
            Log.e(SdkCore.MODULE_NAME, SdkCore.MODULE_NAME + " not inited");
        }
        return inited;
    }

    public static void openGameBoxTab(Activity activity, int tab, String shareCode) {
        if (isActivityValid(activity) && isInited()) {
            // tab and shareCode go to withActivityDetail after the game detail resource is set.
            new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).withActivityDetail(tab, shareCode).launchOnUiThread(activity);
        }
    }

    public static void openGameBoxHome(Activity activity) {
        if (isActivityValid(activity) && isInited()) {
            new GameBoxLauncher().withHomeTab().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).launchOnUiThread(activity);
        }
    }

    public static void openGameBoxPoint(final Activity activity) {
        if (isActivityValid(activity) && isInited()) {
            // A boxId of zero or less shows the not-inited toast instead of launching. For
            // example, boxId 0 toasts and boxId 12 opens the community tab.
            if (SdkCore.getInstance().getLaunchInfo().gameBox.boxId <= 0) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, ResourceHelper.getString(ResourceHelper.findId("m4399_ope_main_empty_no_inited")), 0).show();
                    }
                });
            } else {
                new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).withCommunityTab().launchOnUiThread(activity);
            }
        }
    }

    public static void openGameBoxWithEmptyName(Activity activity) {
        if (isActivityValid(activity) && isInited()) {
            new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).withCoupon("").launchOnUiThread(activity);
        }
    }

    public static void openGameBoxWithDefault(final Activity activity) {
        if (isActivityValid(activity) && isInited()) {
            // Same forum gate as openForumTab, but here it runs only after the activity and init
            // guards pass.
            if (!SdkCore.getInstance().getLaunchInfo().gameBox.forumsValid) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, ResourceHelper.getString(ResourceHelper.findId("m4399_ope_main_game_have_no_forum")), 0).show();
                    }
                });
            } else {
                new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).withGameForumTab().launchOnUiThread(activity);
            }
        }
    }

    public static void openGameBoxDefault(Activity activity) {
        // Skips the activity and init guards and calls launchGameBox rather than launchOnUiThread.
        new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).launchGameBox(activity);
    }

    public static void openGameBoxNews(Activity activity) {
        if (isActivityValid(activity) && isInited()) {
            // The gift action string comes from launch info and is passed to the launcher
            // unchanged.
            String giftAction = SdkCore.getInstance().getLaunchInfo().gameBox.giftAction;
            new GameBoxLauncher().withGameDetail(ResourceHelper.findId("m4399_ope_game_box_from_out")).withGiftAction(giftAction).launchOnUiThread(activity);
        }
    }

    public static void login(final Activity activity, final OperateSdk4.UserCallback listener) {
        // A null listener ends the call after logging. With a listener, each branch either calls
        // it directly or posts a login whose result is forwarded to it.
        if (checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            if (isActivityValid(activity) && isInited()) {
                // A user who logged in less than three seconds ago is reported again instead of logging in anew
                if (!isUserValid() || System.currentTimeMillis() - SdkCore.getInstance().getLastLoginTime() >= 3000) {
                    // Records the caller's activity in SdkCore before the login task is posted.
                    SdkCore.getInstance().updateActivity(activity);
                    Runnable loginTask = new Runnable() {
                        public void run() {
                            AccountFacade.login(activity, 10, new ResponseCallback<UserModel>() {
                                public void onResult(Result<UserModel> result) {
                                    // A missing user model becomes an empty UserInfo, so the
                                    // listener never receives null data. This method passes 10 to
                                    // AccountFacade.login, while loginWithUser passes 20 to
                                    // reLogin.
                                    listener.onResult(result.isSuccess(), result.getCode(), null == result.getData() ? new UserInfo() : result.getData().toUser());
                                }
                            });
                        }
                    };
                    activity.runOnUiThread(loginTask);
                    return;
                }
                // Reports the already logged-in user as a success with code 16, without contacting
                // AccountFacade.login.
                listener.onResult(true, 16, getCurrentUser());
            } else {
                // An invalid activity or uninitialized SDK yields code 21 with an empty UserInfo.
                listener.onResult(false, 21, new UserInfo());
            }
        }
    }

    public static void quitGame(final Activity activity, final OperateSdk4.BoolCallback listener) {
        // The listener is checked last, so a null listener is logged only when the activity and
        // init checks have already passed.
        if (isActivityValid(activity) && isInited() && checkNotNull(listener, "OperateCenter.OnQuitGameListener")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    QuitDialog.show5(activity, listener);
                }
            });
        }
    }

    private static SdkCore getOperateProvider() {
        return SdkCore.getInstance();
    }

    /**
     * The private guards return their result and log a reason by name, so callers chain them with
     * && and only the first failing check is logged. Validity itself is decided by
     * AppCheck.isActivityAlive.
     */
    private static boolean isActivityValid(Activity act) {
        boolean isValid = AppCheck.isActivityAlive(act);
        if (!isValid) {
            Log.e(SdkCore.MODULE_NAME, "Activity cannot be null or isFinishing");
        }
        return isValid;
    }

    private static boolean checkNotNull(Object argument, String argName) {
        boolean notNull = argument != null;
        if (!notNull) {
            Log.e(SdkCore.MODULE_NAME, argName + " cannot be null");
        }
        return notNull;
    }

    private static boolean checkNotEmpty(String argument, String argName) {
        // TextUtils.isEmpty treats both null and zero-length strings as empty.
        boolean notEmpty = !TextUtils.isEmpty(argument);
        if (!notEmpty) {
            Log.e(SdkCore.MODULE_NAME, argName + " cannot be empty");
        }
        return notEmpty;
    }

    public static int resolveResultCode(String appKey, Intent data) {
        // Delegates straight to ActionLauncher.resumeAction with no guards, returning its code
        // unchanged.
        return ActionLauncher.resumeAction(appKey, data);
    }

    /**
     * Unlike login, there is no three-second reuse window: whenever the checks pass, reLogin is
     * posted.
     */
    public static void loginWithUser(final Activity act, final OperateSdk4.UserCallback op) {
        if (checkNotNull(op, "OperateCenter.OnLoginFinishedListener")) {
            if (isActivityValid(act) && isInited()) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        AccountFacade.reLogin(act, 20, new ResponseCallback<UserModel>() {
                            public void onResult(Result<UserModel> result) {
                                op.onResult(result.isSuccess(), result.getCode(), null == result.getData() ? new UserInfo() : result.getData().toUser());
                            }
                        });
                    }
                });
            } else {
                op.onResult(false, 21, new UserInfo());
            }
        }
    }

    public static void checkUpgrade(Activity activity, ActionCallback<AccountInfo> listener) {
        // The activity is checked first, then the listener, then init.
        if (isActivityValid(activity) && checkNotNull(listener, "UpgradeProgress<UpgradeInfo> progress") && isInited()) {
            // When launch info has autoUpdate set, the manual check is refused. The listener gets
            // code 199 and the localized disabled message, and both values are also set on a fresh
            // UpgradeModel.
            if (getOperateProvider().getLaunchInfo().update.autoUpdate) {
                String checkError = ResourceHelper.getString(ResourceHelper.findId("m4399_ope_upd_check_error_customized_disabled"));
                listener.onResult(199, checkError, new UpgradeModel().setCode(199).setMessage(checkError));
                return;
            }
            Upgrader.checkUpgrade(listener);
        }
    }

    public static void upgradeGame(AccountInfo gameInfo, ActionCallback<Void> listener) {
        // Uses the activity stored in SdkCore rather than a parameter. gameInfo must actually be
        // an UpgradeModel, or the cast on the next line throws ClassCastException.
        if (isActivityValid(getOperateProvider().getActivity()) && checkNotNull(gameInfo, "GameUpgradeInfo gui") && checkNotNull(listener, "AlProgress<Void> progress") && isInited()) {
            Upgrader.downloadUpgrade((UpgradeModel) gameInfo, listener);
        }
    }

    public static void upgradeGameSilently(AccountInfo gameInfo, ActionCallback<Void> listener) {
        // Same guards and cast as upgradeGame, but hands the model to installUpgrade instead of
        // downloadUpgrade.
        if (isActivityValid(getOperateProvider().getActivity()) && checkNotNull(gameInfo, "GameUpgradeInfo gui") && checkNotNull(listener, "UpgradeProgress<Void> progress") && isInited()) {
            Upgrader.installUpgrade((UpgradeModel) gameInfo, listener);
        }
    }

    public static void showFloatingEntry(final Activity activity) {
        // Requires a logged-in user as well as init. mainModule.showCommentDialog then runs on the
        // UI thread.
        if (isActivityValid(activity) && isInited() && isUserValid()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    SdkCore.getInstance().mainModule.showCommentDialog(activity);
                }
            });
        }
    }

    public static void showSettings(final Activity activity) {
        // Checks init first, then the user, then the activity. When all pass, onActivityChanged is
        // posted on the account wrapper.
        if (isInited()) {
            if (isUserValid() && isActivityValid(activity)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SdkCore.getInstance().getAccountWrapper().onActivityChanged(activity);
                    }
                });
            }
        }
    }

    public static void openPersonalCenter(final Activity activity) {
        // ShareController.startShare is posted only for a logged-in user.
        if (isActivityValid(activity) && isInited() && isUserValid()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ShareController.startShare(activity);
                }
            });
        }
    }

    public static void authenticate(final Activity activity, final OperateErrorCallback listener) {
        if (isActivityValid(activity) && isInited() && isUserValid() && checkNotNull(listener, "authenticate OpeResultListener listener")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Each call creates a new AuthFlow, so no flow state carries over between
                    // calls.
                    new AuthFlow().start(activity, listener);
                }
            });
        }
    }

    public static UserInfo getCurrentUser() {
        // Before init, a fresh empty UserInfo is returned and AccountFacade is not consulted.
        if (isInited()) {
            return AccountFacade.getCurrentUser();
        }
        return new UserInfo();
    }

    private static boolean isUserValid() {
        // Reads the logged-in flag from SdkCore and logs when it is false. Callers run it after
        // isInited in their guard chains.
        boolean isValid = getOperateProvider().isLoggedIn();
        if (!isValid) {
            Log.e(SdkCore.MODULE_NAME, SdkCore.MODULE_NAME + " User not Valid");
        }
        return isValid;
    }

    public static void startWeixinLogin(final String appKey, final OperateErrorCallback op) {
        // The activity comes from SdkCore.getActivity, not from the caller. If that activity fails
        // the check, nothing is posted.
        final Activity activity = SdkCore.getInstance().getActivity();
        if (isInited() && isActivityValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ActionLauncher.requestAction(appKey, op);
                }
            });
        }
    }

    public static boolean isLogged() {
        // Returns false before init without querying the login state.
        if (isInited()) {
            return SdkCore.getInstance().isLoggedIn();
        }
        return false;
    }

    public static void logoutAccount() {
        // Also uses the stored activity. On success, AccountFacade.setSyncState(false) runs on the
        // UI thread.
        Activity activity = SdkCore.getInstance().getActivity();
        if (isActivityValid(activity) && isInited()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AccountFacade.setSyncState(false);
                }
            });
        }
    }

    public static void startWechatLogin(Activity activity, String appId, OperateErrorCallback op) {
        // Requires init and a logged-in user before the arguments are checked. jumpToWechat is
        // then called on the calling thread, not posted.
        if (isInited() && isUserValid()) {
            if (isActivityValid(activity) && checkNotEmpty(appId, "startWechat name") && checkNotNull(op, "startWechat OpeResultListener")) {
                ActionLauncher.jumpToWechat(activity, appId, op);
            }
        }
    }

    public static void startWeiboLogin(Activity activity, String uid, OperateErrorCallback listener) {
        // Same sequence as startWechatLogin, with uid in place of appId and jumpToWeibo as the
        // target.
        if (isInited() && isUserValid()) {
            if (isActivityValid(activity) && checkNotEmpty(uid, "startWeibo uid") && checkNotNull(listener, "startWeibo OpeResultListener")) {
                ActionLauncher.jumpToWeibo(activity, uid, listener);
            }
        }
    }

    /**
     * Does not require isInited. It hands the config to OperateSdk4.setAccountCallback and records
     * the activity in SdkCore before posting GameProtocol.show.
     */
    public static void init(final Activity activity, final OperateConfig config, final OperateErrorCallback listener) {
        if (config != null) {
            if (isActivityValid(activity)) {
                OperateSdk4.getInstance().setAccountCallback(config);
                getOperateProvider().updateActivity(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        GameProtocol.show(activity, config, listener);
                    }
                });
                return;
            }
        }
        // A null config and an invalid activity both end here and log the same message.
        Log.e(SdkCore.MODULE_NAME, "OperateConfig cannot be null");
    }

    public static void startExtension(final Activity activity, final Map<String, String> options) {
        // options passes to ComplaintHelper.reportViolation without checks once the user is logged
        // in.
        if (isActivityValid(activity) && isInited() && isUserValid()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ComplaintHelper.reportViolation(activity, options);
                }
            });
        }
    }

    public static void bindPhoneState(OperateErrorCallback op) {
        // Needs no activity and runs on the calling thread.
        if (isInited() && isUserValid() && checkNotNull(op, "bindPhoneState OpeResultListener listener")) {
            BindPhoneHelper.checkBindPhone(op);
        }
    }

    public static void bindPhone(final Activity activity, final OperateErrorCallback op) {
        if (isActivityValid(activity) && isInited() && isUserValid() && checkNotNull(op, "bindPhone OpeResultListener listener")) {
            // Registers op as SdkCore's delegate before the bind screen is posted.
            getOperateProvider().setDelegate(op);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    BindPhoneHelper.bindPhone(activity, op);
                }
            });
        }
    }

    public static void authenticateWithSecret(String cid, String cpw, OperateErrorCallback op) {
        // If the SDK is not initialized and op is non-null, op gets error code 5 with the
        // localized not-init message. If op is null after init, the call only logs. cid and cpw
        // pass through unchecked.
        if (isInited() && checkNotNull(op, "authenticate OpeResultListener listener")) {
            OperateSdk5.getInstance().recordOuEvent(cid, cpw, op);
        } else if (op != null) {
            op.onError(5, ResourceHelper.getString(ResourceHelper.findId("m4399_login_error_not_init")));
        }
    }

    public static void authenticateWithCode(String cid, String cpw, OperateErrorCallback op) {
        // Same flow as authenticateWithSecret, except it calls recordEvent instead of
        // recordOuEvent.
        if (isInited() && checkNotNull(op, "authenticate OpeResultListener listener")) {
            OperateSdk5.getInstance().recordEvent(cid, cpw, op);
        } else if (op != null) {
            op.onError(5, ResourceHelper.getString(ResourceHelper.findId("m4399_login_error_not_init")));
        }
    }
}
