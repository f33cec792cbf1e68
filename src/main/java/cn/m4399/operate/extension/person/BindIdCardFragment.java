/*
 * Runs the real-name (ID card) binding page inside a dialog activity and reports the outcome
 * through a shared static callback. launch stores the page settings in static fields and runs
 * OAuth behind a progress dialog. It opens the activity hosting this fragment only for a logged-in
 * account or one that needs verification. The page's script calls send through the "AppBridge"
 * object, which sets bound; onDestroy then either runs checkRealName, which re-requests login and
 * reports SUCCESS, or reports FAILED. The callback is set to null after each report, so a later
 * report finds nothing to call.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.OAuthHelper;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.ui.base.NavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are written by launch and read by the fragment instance the activity creates,
 * so a second launch overwrites the settings and callback of the first.
 */
public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Read in onViewCreated; launch never resets it, so a value set by launchWithFlag carries over
     * to later plain launch calls.
     */
    private static boolean navToolsEnabled = true;
    private static ResponseCallback<Void> callback;
    /**
     * 1 when launch got a null phone, 0 otherwise; any non-zero value makes setupNavTools add no
     * close tool.
     */
    private static int phoneMissing;
    private static int theme;
    /**
     * Passed to setOrientation in onViewCreated; stays -1 until launch stores the caller's value.
     */
    private static int requestCode = -1;

    /**
     * Set by send when the page reports a binding; onDestroy uses it to choose between
     * checkRealName and a FAILED report.
     */
    private boolean bound;

    /**
     * Logs in first, then opens the real-name page; {@code cbRealNaming} receives the outcome.
     *
     * @param fullScreen   {@code true} to use the full-screen theme, otherwise the translucent one.
     * @param phone        {@code null} to open the page without the navigation tool.
     */
    public static void launch(Activity activity,
                              boolean fullScreen,
                              int requestCode,
                              final String phone,
                              final String birthday,
                              ResponseCallback<Void> cbRealNaming) {
        BindIdCardFragment.fullScreen = fullScreen;
        BindIdCardFragment.callback = cbRealNaming;
        BindIdCardFragment.requestCode = requestCode;
        BindIdCardFragment.theme = fullScreen
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : ResourceIds.getStyle("m4399.Operate.Theme.Activity.Translucent");
        BindIdCardFragment.phoneMissing = phone == null ? 1 : 0;

        final ProgressDialog dialog = new ProgressDialog(activity,
                ResourceIds.getStringId("m4399_ope_loading"));

        OAuthHelper.startOAuth(new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                dialog.dismiss();

                if (!result.isSuccess()) {
                    // Callback failure: auto login failed.
                    BindIdCardFragment.callback.onResult(new Result<>(result));
                    BindIdCardFragment.callback = null;
                } else {
                    LoginResponse self = result.getData();
                    // The page opens for a logged-in account and also for one that still needs
                    // verification. Any other successful result goes to the login error handler,
                    // and the callback receives FAILED and is cleared.
                    if ((self != null && self.isLoggedIn()) || (self != null && self.needsVerify())) {
                        // Passes phoneMissing, the theme, birthday and phone on to the opened
                        // activity; the callback stays set so the fragment can report it when it
                        // is destroyed.
                        BaseCornerFragment.openDialogActivity(activity, BindIdCardFragment.class,
                                BindIdCardFragment.phoneMissing, theme, birthday, phone);
                    } else {
                        // Not logged in, handle failure with error code.
                        AccountFacade.handleLoginError(SdkCore.getInstance().getActivity(),
                                result.getCode(), result.getMessage());
                        if (BindIdCardFragment.callback != null) {
                            BindIdCardFragment.callback.onResult(Result.FAILED);
                            BindIdCardFragment.callback = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Launching the realName window with the navigation tool switched on or off.
     *
     * @param navTool true to add the close tool to the navigation bar.
     */
    public static void launchWithFlag(Activity activity,
                                      boolean fullScreen,
                                      int request_code,
                                      String phone,
                                      String birthday,
                                      boolean navTool,
                                      ResponseCallback<Void> cbRealNaming) {
        // The flag is written after launch returns and, being static, stays in force for later
        // launches until it is changed again.
        launch(activity, fullScreen, request_code, phone, birthday, cbRealNaming);
        navToolsEnabled = navTool;
    }

    /**
     * Runs from onDestroy, so it works only through the static callback and SdkCore, not through
     * this instance's views.
     */
    private void checkRealName() {
        // Called only when the page reported a binding. If this login request fails, a toast
        // is shown and the callback receives the failure and is cleared.
        SdkCore.getInstance().requestLogin(new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (!result.isSuccess()) {
                    AppNavigator.showToastText(result.getMessage());
                    if (callback != null) {
                        callback.onResult(new Result<>(result));
                        callback = null;
                    }
                    return;
                }
                
                // The anti-cheat result does not affect the callback: SUCCESS is reported right
                // after checkUser is started.
                SdkCore.getInstance().getAntiCheat().checkUser(result.getData(), false, true,
                        new ResponseCallback<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> result) {
                                // An invalid session shows the message and returns before reset,
                                // so the anti-cheat state is left as it is; any other result
                                // reaches reset, after logoutAll on success.
                                if(AccountStatusChecks.isSessionInvalid(result)){
                                    AppNavigator.showToastText(result.getMessage());
                                    return;
                                }
                                
                                if(AccountStatusChecks.isSuccess(result)){
                                    AccountStatusChecks.logoutAll();
                                }
                                
                                SdkCore.getInstance().getAntiCheat().reset();
                            }
                        }
                );

                if (callback != null) {
                    callback.onResult(Result.SUCCESS);
                    callback = null;
                }
            }
        });
    }

    /**
     * Adds a single close tool to the navigation bar of the container view, and only when launch
     * received a phone.
     */
    private void setupNavTools() {
        if (phoneMissing != 0) {
            return;
        }

        new NavigationBar(findView(ResourceIds.getId("m4399_ope_id_ll_container"))).addTool(
                ResourceIds.getResourceId("m4399_ope_extension_nav_tools_single_text"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BindIdCardFragment.this.closeWindow();
                    }
                }
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registers this fragment as the page's "AppBridge" object, so the page's send calls set
        // this instance's bound flag.
        webView.addJsInterface(this, "AppBridge");

        // The orientation is not set for the translucent theme on API 26.
        if (theme != ResourceIds.getStyle("m4399.Operate.Theme.Activity.Translucent")
                || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setOrientation(requestCode);
        }

        super.onViewCreated(view, savedInstanceState);

        if (navToolsEnabled) {
            setupNavTools();
        }
    }

    @Override
    public void onDestroy() {
        // A bound page is confirmed by a fresh login before SUCCESS; an unbound close reports
        // FAILED once and clears the callback. Both run before super.onDestroy.
        if (bound) {
            checkRealName();
        } else if (null != callback) {
            callback.onResult(Result.FAILED);
            callback = null;
        }

        super.onDestroy();
    }

    @Override
    protected void closeWindow() {
        // The broadcast needs the activity, so it is skipped once the fragment is detached; the
        // activity is finished either way.
        if (getActivity() != null) {
            UserCenterDialog.sendCloseBroadcast(getActivity());
        }

        finishActivity2();
    }

    @Keep
    @JavascriptInterface
    public void send(String message) {
        try {
            // Malformed JSON throws here and is only logged, leaving bound unchanged.
            JSONObject jsonObject = new JSONObject(message);
            JSONObject params = jsonObject.optJSONObject("params");
            String action = jsonObject.optString("name", "");

            // These three action names only mark the binding; the activity is not finished here.
            if ("sec:abroad/realname/success".equals(action)
                    || "sec:guardian/updated".equals(action)
                    || "sec:realname/updated".equals(action)) {
                bound = true;
            } else if (null != params && "1".equals(params.optString("ok"))) {
                bound = true;
                finishActivity2();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
