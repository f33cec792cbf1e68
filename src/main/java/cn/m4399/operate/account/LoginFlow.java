/*
 * Runs the quick (one-tap) login through AccountFacade and passes each outcome it reaches to
 * AccountLoginManager.onAccountChecked. checkLoginSwitch asks the server whether the feature is on
 * and, if so, runs initQuickLogin. checkQuickLoginSupport loads the session cache first and then
 * runs the same init. startLogin shows the authorization screen built by buildLoginView; a granted
 * authorization goes to requestQuickLogin, and each successful response passes through
 * verifyQuickLogin. That step may show a verify dialog whose form goes to fetchRefreshTokenInfo
 * and back into verifyQuickLogin. No instance state is kept; shared state lives in the singletons
 * and preferences it calls.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AccountFacade;
import cn.m4399.operate.OperateConfigBuilder;
import cn.m4399.operate.CheckItem;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OnEventListener;
import cn.m4399.operate.OnListResult;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreLoginInfo;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.PrivacyClauses;
import cn.m4399.operate.QuickLoginHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.TitledMessage;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.account.verify.FormParams;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flow of login.
 */
class LoginFlow {
    /**
     * When AccountFacade reports this code, the stored quick login is cleared before the failure
     * is reported.
     */
    private static final int CODE_LOGIN_CANCEL = 102;
    /**
     * Result code given to checkLoginSwitch callers when the server answers 200 but the switch is
     * off.
     */
    private static final int CODE_SERVER_ERROR = 188;

    private AccountLoginManager getLoginHelper() {
        return AccountLoginManager.getInstance();
    }

    /**
     * Builds the authorization screen config from the session cache: the app name, a privacy
     * sentence with one link per listed operator, and two buttons. The left button runs
     * switchAccount and the right one runs loginByPw.
     */
    private OperateConfigBuilder buildLoginView(View.OnClickListener switchAccount,
                                      View.OnClickListener loginByPw) {
        QuickLoginHelper cache = UnionLoginManager.getInstance().getSessionCache();
        JSONArray operators = cache.getPrivacies();
        int count = operators.length();
        StringBuilder privacyClauses = new StringBuilder(
                ResourceHelper2.getText(ResourceHelper2.getString("m4399_login_account_privacy_basic")));
        // One slot for each listed operator plus the OperatorPrivacy item at index 0, so the
        // placeholders appended below are numbered from 2.
        PrivacyClauses.PrivacyItem[] builtItems = new PrivacyClauses.PrivacyItem[count + 1];

        builtItems[0] = new PrivacyClauses.OperatorPrivacy(
                ResourceHelper2.getColor(ResourceHelper2.getColorId("m4399_ope_color_666666")));
        if (count > 0) {
            privacyClauses.append(ResourceHelper2.getText(ResourceHelper2.getString(
                    "m4399_ope_quick_auth_and")));
        }
        for (int idx = 0; idx < count; ++idx) {
            JSONObject opl = operators.optJSONObject(idx);
            if (opl == null) continue;

            // With two operators the text gains "《%2$s》、《%3$s》" and builtItems holds three
            // entries; a null operator entry adds no placeholder and leaves its slot unset.
            privacyClauses.append(idx == 0 ? "《%" : "、《%").append(idx + 2)
                    .append("$s》");
            builtItems[idx + 1] = new PrivacyClauses.PrivacyLink(
                    opl.optString("name"),
                    ResourceHelper2.getColor(ResourceHelper2.getColorId("m4399_ope_color_666666")),
                    opl.optString("url"));
        }

        return new OperateConfigBuilder()
                .setAppName(cache.getAppName())
                .setPrivacyLink(new PrivacyClauses(privacyClauses.toString(), builtItems))
                .setButtons(new OperateConfigBuilder.ButtonSpec[]{
                        new OperateConfigBuilder.ButtonSpec(ResourceHelper2.getResId(
                                "m4399_ope_extra_login_left"),
                                switchAccount),
                        new OperateConfigBuilder.ButtonSpec(ResourceHelper2.getResId(
                                "m4399_ope_extra_login_right"),
                                loginByPw)
                });
    }

    /**
     * Sends an error report under the refresh-token action with the server's code and message,
     * then passes the same failed result on as the login outcome.
     */
    private void onQuickLoginFailed(final Activity activity, Result<LoginResponse> result) {
        new ErrorReporter().withAction("login.auth.refresh_token").withActivity(activity)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .send();

        getLoginHelper().onAccountChecked(result);
    }

    /**
     * Called only with successful responses, so getData() is expected to be non-null. Without a
     * verify requirement the response itself is the login result. Otherwise a dialog collects form
     * data, and on success the refresh token is exchanged again with that data. A failed dialog
     * result clears the stored quick login and is rewrapped as a Result<LoginResponse>.
     */
    private void verifyQuickLogin(final Activity activity, Result<LoginResponse> result,
                                  final String token, final String preLoginCode) {
        final LoginResponse options = result.getData();

        if (!options.needsVerify()) {
            getLoginHelper().onAccountChecked(result);
            return;
        }

        // Show verify dialog.
        new VerifyDialogFactory().showDialog(activity, options.verifyModel,
                preLoginCode, new ResponseCallback<FormParams>() {
                    @Override
                    public void onResult(Result<FormParams> result) {
                        if (result.isSuccess()) {
                            fetchRefreshTokenInfo(activity, token, preLoginCode, result.getData());
                        } else {
                            getLoginHelper().clearQuickLogin();

                            getLoginHelper().onAccountChecked(new Result<LoginResponse>(result));
                        }
                    }
                });
    }

    /**
     * Exchanges the refresh token and pre-login code (the uid from startLogin) for a login
     * response, passing an empty third argument.
     */
    private void requestQuickLogin(final Activity activity, final String token,
                                   final String preLoginCode) {
        SdkCore.getInstance().signInWithCode(token, preLoginCode, "",
                new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        if (result.isSuccess()) {
                            verifyQuickLogin(activity, result, token, preLoginCode);
                        } else {
                            onQuickLoginFailed(activity, result);
                        }
                    }
                });
    }

    /**
     * The body combines the pair looked up for preLoginCode with the captcha form JSON and the
     * refresh token. The response goes back through verifyQuickLogin, so the server can ask for
     * verification again.
     */
    private void fetchRefreshTokenInfo(final Activity activity, final String token,
                                       final String preLoginCode, FormParams params) {
        Params<String, String> bodyParams = SdkCore.getInstance()
                .lookupPair(preLoginCode)
                .with("captcha", params.toJson())
                .with("refresh_token", token);

        ApiRequest.post()
                .setUrl("https://m.api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(bodyParams)
                .executeAsyncTyped(LoginResponse.class, new ResponseCallback<LoginResponse>() {

                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        if (result.isSuccess()) {
                            verifyQuickLogin(activity, result, token, preLoginCode);
                        } else {
                            onQuickLoginFailed(activity, result);
                        }
                    }
                });
    }

    /**
     * Starts the AccountFacade login with the screen from buildLoginView. The OnListResult branch
     * instead shows QuickAuthDialog with the operator list, and cancelling that dialog reports
     * code 18 with a user-cancelled message.
     */
    void startLogin(final Activity activity, View.OnClickListener accountSwitch,
                    View.OnClickListener loginNow) {
        AccountFacade.login(activity, new OnEventListener() {
            @Override
            public void onEvent(long code, String msg, CheckItem item) {
                if (code == 0) { // Ok.
                    // Records "quick" as the login type; OAuthRequester.requestAuthPage later
                    // sends it as "source".
                    PreferenceHelper.writeString("key_login_type", "quick");
                    requestQuickLogin(activity, item.getRefreshToken(), item.getUid());
                } else {
                    if (code == CODE_LOGIN_CANCEL) {
                        getLoginHelper().clearQuickLogin();
                    }
                    // A non-zero code becomes a failed result that keeps the facade's message:
                    // 80200 maps to 1 and every other code maps to 22.
                    getLoginHelper().onAccountChecked(new Result<LoginResponse>(code == 80200L ?
                            1 :
                            22, false, msg));
                }
            }
        }, new OnListResult() {
            @Override
            public void onResult(String lastPrivacyClause, List<PreLoginInfo> cuProxy) {
                Dialog dialog = new QuickAuthDialog(activity, lastPrivacyClause, cuProxy);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getLoginHelper().onAccountChecked(new Result<LoginResponse>(
                                18,
                                false,
                                ResourceHelper2.getString(
                                        "m4399_ope_account_login_user_cancelled")));
                    }
                });
                dialog.show();
            }
        }, buildLoginView(accountSwitch, loginNow));
    }

    /**
     * Initializes AccountFacade without sync, titled with the game name. The init result is only
     * logged; the outcome comes from the cancelLogin call that follows it.
     */
    void initQuickLogin(final ResponseCallback<Void> callback) {
        AccountFacade.init(new LoginOptions()
                .setSyncRequired(false)
                .setContext(OperateSdk2.getAppContext()), new TitledMessage()
                .setTitle(SdkCore.getInstance().getLaunchInfo().basic.gameName), new InitCallback() {
            @Override
            public void onResult(long code, String msg) {
                Logger.verbose("QuickLogin init: %s, %s", code, msg);

                AccountFacade.cancelLogin(new InitCallback() {
                    @Override
                    public void onResult(long code, String msg) {
                        Logger.error("QuickLogin canSupport?:" + code);
                        // Success exactly when cancelLogin returns 0; the long code is cast to int
                        // for the result.
                        callback.onResult(new Result<>((int) code, 0 == code, msg));
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the third-party login switch, sending the saved pair plus the user's
     * state.
     */
    void checkLoginSwitch(final ResponseCallback<Void> callback) {
        // Check the switch.
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("key", "sdk_third_login_swith");

        ApiRequest.post()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> response) {
                        // Open only when the request succeeded and data.func_switch is 1. A 200
                        // response with the switch off yields code 188 with the server's message;
                        // any other failure yields Result.FAILED.
                        boolean open = response.isSuccess()
                                && 1 == response.getData().getData().optInt("func_switch");

                        if (open) {
                            initQuickLogin(callback);
                        } else if (response.getCode() == 200) {
                            callback.onResult(new Result<>(CODE_SERVER_ERROR, false,
                                    response.getMessage()));
                        } else {
                            callback.onResult(Result.FAILED);
                        }
                    }
                });
    }

    /**
     * Loads the session cache within timeout. On success it initializes quick login and merges
     * that init result with the loaded labels; otherwise the load failure is returned unchanged.
     */
    void checkQuickLoginSupport(final ResponseCallback<QuickLoginHelper.QuickLoginLabels> callback,
                                int timeout) {
        UnionLoginManager.getInstance().getSessionCache().load(
                new ResponseCallback<QuickLoginHelper.QuickLoginLabels>() {
                    @Override
                    public void onResult(final Result<QuickLoginHelper.QuickLoginLabels> result) {
                        if (result.isSuccess()) {
                            initQuickLogin(new ResponseCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> res) {
                                    callback.onResult(new Result<>(res, result.getData()));
                                }
                            });
                        } else {
                            callback.onResult(result);
                        }
                    }
                }, timeout);
    }
}
