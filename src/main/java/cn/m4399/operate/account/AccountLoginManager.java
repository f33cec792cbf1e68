/*
 * Drives login and account switching through one shared instance. Each entry point records the
 * activity, mode, title and result callback. It then hands off to an OAuth relay activity or the
 * GameCenterLauncher, or it fetches web login data and opens the quick or the plain web login
 * page. A valid user reaches handleUserInfo, which saves the user and, after the adult and
 * anti-cheat checks, calls completeLogin. completeLogin runs the bind-phone step and the privacy
 * dialog before delivering the stored userResult through notifyResult, which fires the callback
 * once and then notifies observers.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActivationPresenter;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.Logger;
import cn.m4399.operate.GameProtocol;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk3;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.PopupDialogManager;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceFinder;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.AdultChecker;
import cn.m4399.operate.OperateSdk5;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.support.network.ApiRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

/**
 * Extends Observable so that notifyResult can pass the user of each delivered result to registered
 * observers once the callback has run.
 */
class AccountLoginManager extends Observable {
    /**
     * Preference key for the quick-login flag: isQuickLogin reads it with a default of true, and
     * clearQuickLogin writes false.
     */
    private static final String QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";
    /**
     * Eager singleton, so all fields below are shared: starting a new flow overwrites the
     * activity, mode and callback of any earlier one.
     */
    private static final AccountLoginManager INSTANCE = new AccountLoginManager();
    /**
     * Title string resource for the web login page, set to the login or switch title by the entry
     * points and read by openWebLogin and OauthCallback.
     */
    int titleResId;
    /**
     * Caller's login mode. completeLogin logs out the previous account and calls onLogout only for
     * modes 21 to 25.
     */
    private int mode;
    /**
     * One-shot receiver of the login result. notifyResult clears it before invoking it, so a later
     * notifyResult only logs a warning.
     */
    private ResponseCallback<UserModel> loginCallback;
    /**
     * Set only by the four-argument login. handleUserInfo invokes it with success when the
     * anti-cheat result is completed, or is not completed but kicked.
     */
    private ResponseCallback<Void> switchCallback;
    /**
     * Held weakly so the singleton does not keep the activity alive. showAccountDialog and
     * completeLogin read it later and can get null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Success result built by handleUserInfo and held until completeLogin delivers it, so the
     * callback fires only after the post-login steps.
     */
    private Result<UserModel> userResult;
    /**
     * True once notifyResult has delivered a result, so completeLogin then only signals
     * onLoginComplete. Each entry point and loadLoginPage reset it.
     */
    private boolean loginFinished;

    /**
     * Dismisses only while the activity is alive, the dialog is non-null and the dialog is still
     * showing. An exception from dismiss is printed, not thrown.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (AppCheck.isActivityAlive(activity) && null != dialog) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quick-login path: a fresh LoginFlow checks the login switch and reports to an OauthCallback,
     * which falls back to requestLogin on failure. The dialog stays open for that chain to
     * dismiss.
     */
    private void loadLoginPage(final Activity activity,
                               final Dialog dialog,
                               final OAuthRequester requester,
                               final LoginResponse response) {
        loginFinished = false;
        LoginFlow loginFlow = new LoginFlow();
        loginFlow.checkLoginSwitch(new OauthCallback(this, loginFlow, activity, dialog, response, requester));
    }

    /**
     * Resolves the login URL from the main and backup addresses. On success it opens the web page;
     * otherwise it reports the failure. The progress dialog is dismissed in both cases.
     */
    void requestLogin(final Activity activity,
                      final Dialog dialog,
                      String mainUrl,
                      String backupUrl,
                      OAuthRequester requester) {
        requester.resolveLoginUrl(mainUrl, backupUrl, new ResponseCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                if (result.isSuccess()) {
                    openWebLogin(activity, result.getData());
                } else {
                    AccountLoginManager.this.notifyResult(new Result<UserModel>(result));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Opens OperateActivity with LoginRelayFragment in a translucent theme, passing the action,
     * for example the OAUTH action for login or SWITCH_USER for switching.
     */
    private void startOauthActivity(Activity activity, String action) {
        AbsActivity.builder(activity, OperateActivity.class)
                .setEntryFragment(LoginRelayFragment.class)
                .withString("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .setTheme2(ResourceFinder.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Records a successful login. The result is stored for completeLogin and the user is saved.
     * Except for cloud account callbacks, the agreement and protocol reports are retried, then the
     * adult check and the anti-cheat load run before login completes.
     */
    private void handleUserInfo(LoginResponse response) {
        final UserModel user = response.user;
        userResult = new Result<>(Result.SUCCESS, response.user);

        // Saved before the busy check, so even the cloud case keeps the current user and the
        // account history.
        saveUser(user);

        // Check busy
        if (OperateSdk4.getInstance().getAccountCallback().isForCloud()) {
            // Nothing below runs, so neither completeLogin nor switchCallback is reached from this
            // branch.
            return;
        }

        AgreementManager.retryReport();

        GameProtocol.retryReport();

        // The adult check's result is not inspected; in every case the callback moves on to the
        // anti-cheat steps.
        AdultChecker.checkAdult(new ResponseCallback<Boolean>() {
            @Override
            public void onResult(Result<Boolean> result) {
                // Stops the previous watch before the new user's model is loaded.
                SdkCore.getInstance().getAntiCheat().stopWatch();
                SdkCore.getInstance().getAntiCheat().loadUserModel(user, new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        // An invalid session shows the server message and ends here without
                        // completing login.
                        if (AccountStatusChecks.isSessionInvalid(result)) {
                            AppNavigator.showToastText(result.getMessage());
                            return;
                        }

                        // A completed result without user info runs completeLogin; with user info,
                        // login is not completed here. In both cases a non-null switchCallback is
                        // then told of success.
                        if (AccountStatusChecks.isCompleted(result)) {
                            if (!AccountStatusChecks.hasUserInfo(result)) {
                                completeLogin();
                            }

                            if (null == switchCallback) {
                                return;
                            }
                        } else if (null == switchCallback || !AccountStatusChecks.isKicked(result)) {
                            return;
                        }

                        switchCallback.onResult(Result.SUCCESS);
                    }
                });
            }
        });
    }

    /**
     * Makes the user the SDK's current user and adds its name to the local account history.
     */
    private void saveUser(UserModel user) {
        SdkCore.getInstance().setUser(user);
        AccountHistory.addAccount(user.name);
    }

    /**
     * Shows LoginWebFragment inside OperateActivity at the given URL, titled with the titleResId
     * set by the last entry point.
     */
    void openWebLogin(Activity activity, String url) {
        HtmlFragment.newBuilder()
                .setFragmentClass(LoginWebFragment.class)
                .setTitleRes(titleResId)
                .setEntryUrl(url)
                .show(activity, OperateActivity.class);
    }

    /**
     * Delivers a result at most once for each set callback and normalizes the code. 0, 100 and 200
     * become 16; 18, 20, 22, 23, 26, 607 and 608 pass through; any other code becomes 25. For 607
     * or 608, success is forced false: a successful result with code 607 arrives as failed with
     * code 607.
     */
    private void notifyResult(Result<UserModel> result) {
        if (null != loginCallback) {
            // Set before the callback runs, so a later completeLogin only signals onLoginComplete.
            loginFinished = true;

            UserModel user = result.getData();
            // Unify codes
            int code;
            switch (result.getCode()) {
                case 0:
                case 100:
                case 200:
                    code = 16;
                    break;
                case 18:
                case 20:
                case 22:
                case 23:
                case 26:
                case 607:
                case 608:
                    code = result.getCode();
                    break;
                default:
                    code = 25;
                    break;
            }
            // Clearing the field before invoking means a re-entrant or later call finds null and
            // logs instead of calling back twice.
            ResponseCallback<UserModel> tmp = loginCallback;
            loginCallback = null;
            tmp.onResult(new Result<>(code,
                    !(607 == code
                            || 608 == code)
                            && result.isSuccess(),
                    result.getMessage(),
                    user));

            // Without setChanged, notifyObservers does nothing. Observers get the user whether or
            // not the result succeeded.
            setChanged();
            notifyObservers(user);
        } else {
            Logger.debug("WARNING: Login callback is NULL!");
        }
    }

    /**
     * Shows the user's greeting as a top banner. The banner appears after 1000 ms, and 1000 ms
     * later it is asked to dismiss after 3000 ms. Any Throwable is caught, so the greeting cannot
     * disturb login completion.
     */
    private void showGreeting(UserModel user) {
        try {
            final TextView greetingView = (TextView) OperateSdk2.inflateLayout(
                    ResourceFinder.getLayoutId("m4399_ope_banner_login_greeting")
            );

            // An empty or null greeting shows nothing.
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }

            greetingView.setText(user.greeting);
            // Left-align the greeting when it wraps to several lines.
            greetingView.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself, so the alignment check runs only before
                            // the first draw.
                            greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (greetingView.getLineCount() > 1) {
                                greetingView.setGravity(Gravity.LEFT);
                            }

                            // Returning false cancels this draw pass, and the next pass draws with
                            // the updated gravity.
                            return false;
                        }
                    });

            final BannerWindow banner = BannerWindow.create().setBannerView(greetingView)
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setWindowAnimations(android.R.style.Animation_Toast)
                    .setWidth(ResourceFinder.getDimensionPixelSize(ResourceFinder.getDimenId("m4399_ope_login_banner_width")))
                    .showDelayed(1000L);

            // Uses the same 1000 ms delay as showDelayed, so the dismiss timer starts when the
            // banner is due to appear.
            greetingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.dismissAfter(3000L);
                }
            }, 1000L);
        } catch (Throwable th) {
        }
    }

    /**
     * Shows the privacy dialog on the activity held in activityRef. If that activity is gone,
     * nothing is shown and the callback never fires. When the activation check applies and the
     * dialog fails, the flow also ends without a callback.
     */
    private void showAccountDialog(@NonNull final ResponseCallback<Void> callback) {
        final Activity activity = activityRef.get();
        if (AppCheck.isActivityAlive(activity)) {
            // With the launch config's activation check on, the check must allow before the login completes.
            OperateSdk5.getInstance().showPrivacyDialog(activity, !SdkCore.getInstance().getLaunchInfo().operate.activationCheck ? callback
                    : new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                new ActivationPresenter(activity, callback).onFinish();
                            }
                        }
                    });
        }
    }

    static AccountLoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * After this, isQuickLogin returns false unless the saved login type is phone or quick.
     */
    void clearQuickLogin() {
        PreferenceHelper.writeBoolean(QUICK_LOGIN_KEY, false);
    }

    /**
     * First-login entry point. It shows a loading dialog and requests web login data. An already
     * logged-in response goes to onAccountChecked with code 20; otherwise the launch config
     * chooses between the GameCenterLauncher, the OAuth relay, and the quick or plain web page.
     */
    void login(final Activity activity, int mode, final ResponseCallback<UserModel> callback) {
        loginFinished = false;

        activityRef = new WeakReference<>(activity);
        this.mode = mode;
        titleResId = ResourceFinder.getStringId("m4399_ope_account_login");
        loginCallback = callback;

        final Dialog dialog = ProgressDialog.show3(
                activity, ResourceFinder.getStringId("m4399_ope_loading"));

        final OAuthRequester requester = new OAuthRequester();
        // Passes true here, while both switch paths pass false.
        requester.requestWebLogin(true, new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                if (!result.isSuccess()) {
                    notifyResult(new Result<UserModel>(result));
                } else {
                    LoginResponse response = result.getData();
                    if (!response.isLoggedIn()) {
                        // With auth-only login, the launcher runs when AppCheck reports the game
                        // center app missing; otherwise the OAuth relay handles login. Both then
                        // dismiss the dialog below.
                        if (SdkCore.getInstance().getLaunchInfo().login.onlyAuthLogin) {
                            if (!AppCheck.isGameCenterInstalled()) {
                                new GameCenterLauncher().launch(activity, GameCenterLauncher.getConfig().loginText, false,
                                        ResourceFinder.getStringId("m4399_ope_game_box_from_login"));
                            } else {
                                startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                            }
                        } else if (AppCheck.isGameCenterInstalled() && SdkCore.getInstance().getLaunchInfo().login.authLogin) {
                            startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                        } else {
                            // Both branches return early because loadLoginPage and requestLogin
                            // take over dismissing the dialog.
                            if (isQuickLogin()) {
                                loadLoginPage(activity, dialog, requester, response);
                                return;
                            } else {
                                requestLogin(activity, dialog, response.webMainUrl, response.webBackupUrl, requester);
                                return;
                            }
                        }
                        dismissDialog(activity, dialog);
                        return;
                    } else {
                        // Keeps the original success flag and data but sets code 20; a valid user
                        // then goes through handleUserInfo.
                        onAccountChecked(new Result<LoginResponse>(20, result.isSuccess(), result.getMessage(), result.getData()));
                    }
                }
                // Reached by the failure and logged-in branches, which have no later step to close
                // the dialog.
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Switch entry point with an extra switchCallback for handleUserInfo. Auth-only config opens
     * the launcher or the SWITCH_USER relay without a loading dialog; otherwise web login data
     * chooses the quick or the plain page.
     */
    void login(final Activity activity,
               int mode,
               final ResponseCallback<UserModel> callback,
               final ResponseCallback<Void> switchCallback) {
        loginFinished = false;

        activityRef = new WeakReference<>(activity);
        this.mode = mode;
        titleResId = ResourceFinder.getStringId("m4399_ope_account_switch");
        loginCallback = callback;
        this.switchCallback = switchCallback;

        if (SdkCore.getInstance().getLaunchInfo().login.onlyAuthLogin) {
            if (!AppCheck.isGameCenterInstalled()) {
                new GameCenterLauncher().launch(activity, GameCenterLauncher.getConfig().switchText, false,
                        ResourceFinder.getStringId("m4399_ope_game_box_from_switch"));
            } else {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
            return;
        } else if (AppCheck.isGameCenterInstalled() && SdkCore.getInstance().getLaunchInfo().login.authLogin) {
            startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog dialog = ProgressDialog.show3(activity, ResourceFinder.getStringId("m4399_ope_loading"));
            final OAuthRequester requester = new OAuthRequester();
            requester.requestWebLogin(false, new ResponseCallback<LoginResponse>() {
                @Override
                public void onResult(Result<LoginResponse> result) {
                    if (result.isSuccess()) {
                        LoginResponse response = result.getData();
                        if (isQuickLogin()) {
                            loadLoginPage(activity, dialog, requester, response);
                        } else {
                            requestLogin(activity, dialog, response.webMainUrl, response.webBackupUrl, requester);
                        }
                    } else {
                        // On failure no later step closes the dialog, so it is dismissed here
                        // after reporting.
                        notifyResult(new Result<UserModel>(result));
                        dismissDialog(activity, dialog);
                    }
                }
            });
        }
    }

    /**
     * Login with an existing UserModel. An invalid user fails at once with Result.FAILED through
     * the given callback, leaving loginCallback and mode untouched. Otherwise the auth page is
     * requested, and a valid returned user must pass the agreement check before handleUserInfo.
     */
    void login(final Activity activity, final UserModel user, int mode, final ResponseCallback<UserModel> callback) {
        loginFinished = false;

        activityRef = new WeakReference<>(activity);

        if (!user.isValid()) {
            callback.onResult(new Result<UserModel>(Result.FAILED, user));
            return;
        }

        this.mode = mode;
        loginCallback = callback;

        new OAuthRequester().requestAuthPage(user, new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(final Result<LoginResponse> result) {
                final LoginResponse response = result.getData();
                // A null response or an invalid returned user takes the failure branch.
                if (null != response && response.user.isValid()) {
                    // Check agreement before login.
                    AgreementManager.checkAgreement(activity, new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                handleUserInfo(response);
                            } else if (result.getCode() == 5) {
                                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                            } else {
                                OperateSdk3.finishInit(false, new UserInfo());
                                AccountLogout.clearUser(response.user, true);
                                LoginInterceptor.showInterceptDialog(SdkCore.getInstance().getActivity());
                            }
                        }
                    });
                } else {
                    // Clears the user the SDK currently holds, not the one passed in, then reports
                    // failure with an empty UserModel.
                    AccountLogout.clearUser(SdkCore.getInstance().getUser(), true);
                    notifyResult(new Result<UserModel>(result, new UserModel()));
                }
            }
        });
    }

    /**
     * Routes a checked login result. A valid user goes to handleUserInfo and is reported later by
     * completeLogin. A null response or invalid user is reported at once as failure with an empty
     * UserModel; only the invalid-user case clears the current user first.
     */
    void onAccountChecked(Result<LoginResponse> result) {
        LoginResponse response = result.getData();
        Result<UserModel> res;
        if (null == response) {
            res = new Result<>(result, new UserModel());
        } else {
            if (response.user.isValid()) {
                handleUserInfo(response);
                return;
            }
            AccountLogout.clearUser(SdkCore.getInstance().getUser(), false);
            res = new Result<>(result, new UserModel());
        }
        notifyResult(res);
    }

    /**
     * Posts the saved parameter pair, plus the current user's state and the key sdk_login_window,
     * to the label endpoint. The reply is parsed as LoginNotice and passed to the callback.
     */
    void fetchLoginLabels(ResponseCallback<LoginNotice> callback) {
        HashMap params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        ApiRequest
                .post()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(LoginNotice.class, callback);
    }

    /**
     * A saved login type of phone or quick always selects quick login; otherwise the flag decides,
     * defaulting to true. For example, the default type 4399 with no saved flag returns true, and
     * after clearQuickLogin it returns false.
     */
    boolean isQuickLogin() {
        String loginType = PreferenceHelper.readString("key_login_type", "4399");
        if ("phone".equals(loginType) || "quick".equals(loginType)) {
            return true;
        }

        return PreferenceHelper.readBoolean(QUICK_LOGIN_KEY, true);
    }

    /**
     * Runs after handleUserInfo. If a result was already delivered, only onLoginComplete is
     * signalled. Otherwise bind-phone must succeed with code 0, then the privacy dialog must
     * succeed; only then is init finished, the previous account logged out for modes 21 to 25,
     * userResult delivered, and the greeting and popups shown.
     */
    void completeLogin() {
        if (loginFinished) {
            SdkCore.getInstance().getAccountWrapper().onLoginComplete();
            return;
        }
        // Check bind phone if needed
        LoginBindPhone.bindPhoneIfNeeded(activityRef.get(), new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // A failed result, or a success with a nonzero code, ends completion here without
                // a callback.
                if (!result.isSuccess() || result.getCode() != 0) {
                    return;
                }
                showAccountDialog(new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            final UserModel user = SdkCore.getInstance().getUser();
                            OperateSdk3.finishInit(user.isValid(), user.toUser());

                            // Logout the previous account for these login modes
                            if (mode == 24
                                    || mode == 22
                                    || mode == 21
                                    || mode == 23
                                    || mode == 25) {
                                AccountLogout.clearUser(user, false);
                                OperateSdk4.AccountListener listener = OperateSdk4.getInstance().getAccountListener();
                                if (null != listener) {
                                    // The first argument is true only for mode 22 and false for
                                    // modes 21, 23, 24 and 25.
                                    listener.onLogout(mode == 22, user.toUser());
                                }
                            }

                            // Signalled before notifyResult, so onLoginComplete runs while
                            // loginFinished is still false.
                            SdkCore.getInstance().getAccountWrapper().onLoginComplete();

                            // Delivers the result stored by handleUserInfo; this also sets
                            // loginFinished.
                            notifyResult(userResult);
                            showGreeting(user);
                            PopupDialogManager.getInstance().showDialog();
                        }
                    }
                });
            }
        });
    }

    /**
     * Switch entry point without a switch callback. Auth-only config opens the launcher or the
     * SWITCH_USER relay without a loading dialog; otherwise web login data chooses the quick or
     * the plain page, as in the four-argument login.
     */
    void switchAccount(final Activity activity, int mode, final ResponseCallback<UserModel> callback) {
        loginFinished = false;

        activityRef = new WeakReference<>(activity);
        this.mode = mode;
        titleResId = ResourceFinder.getStringId("m4399_ope_account_switch");
        loginCallback = callback;
        if (SdkCore.getInstance().getLaunchInfo().login.onlyAuthLogin) {
            if (!AppCheck.isGameCenterInstalled()) {
                new GameCenterLauncher().launch(activity, GameCenterLauncher.getConfig().switchText, false,
                        ResourceFinder.getStringId("m4399_ope_game_box_from_switch"));
            } else {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
            return;
        } else if (AppCheck.isGameCenterInstalled() && SdkCore.getInstance().getLaunchInfo().login.authLogin) {
            startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog dialog = ProgressDialog.show3(
                    activity, ResourceFinder.getStringId("m4399_ope_loading"));

            final OAuthRequester requester = new OAuthRequester();
            requester.requestWebLogin(false, new ResponseCallback<LoginResponse>() {
                @Override
                public void onResult(Result<LoginResponse> result) {
                    if (result.isSuccess()) {
                        LoginResponse response = result.getData();
                        if (isQuickLogin()) {
                            loadLoginPage(activity, dialog, requester, response);
                        } else {
                            requestLogin(activity, dialog, response.webMainUrl, response.webBackupUrl, requester);
                        }
                    } else {
                        // On failure no later step closes the dialog, so it is dismissed here
                        // after reporting.
                        notifyResult(new Result<UserModel>(result));
                        dismissDialog(activity, dialog);
                    }
                }
            });
        }
    }
}
