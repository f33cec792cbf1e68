/*
 * Signs the user in through the game center app and finishes the host activity with the outcome.
 * startGameBoxOauth starts an explicit intent for a result from a fragment, carrying client, game,
 * device and user identifiers, and the host must pass its activity result to onOauthResult. On
 * success the returned extras are stored and the refresh token is exchanged for a login through
 * SdkCore. A captcha dialog and a repeat refresh request follow whenever the server asks for
 * verification. Once the request code matches, each outcome, after any asynchronous callbacks,
 * hands a Result to AccountLoginManager and finishes the activity; failures are also sent to
 * ErrorReporter.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.EventKeyBuilder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.verify.FormParams;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Helper for GameBox authorization.
 */
class GameBoxOauthHelper {
    static final String keyActionOauth = "LoginRelayFragment.KEY_ACTION_OAUTH";
    /**
     * Ties startActivityForResult in startGameBoxOauth to the check in onOauthResult; results
     * carrying any other request code are ignored there.
     */
    private static final int oauthRequestCode = 520;

    /**
     * Reads uid, cloud extension and account type from the game center's result and saves the
     * account type and cloud extension in preferences. It then starts the token exchange,
     * forwarding cloudExt as the fourth argument of refreshWithToken.
     */
    private void handleOauthIntent(final Activity activity, Intent intent) {
        String uid = "";
        // uid stays empty when the extra is absent; if it is not a string, it is read as a long
        // instead, giving "0" when unset.
        if (intent.hasExtra("uid")) {
            try {
                uid = intent.getStringExtra("uid");
                if (uid == null) {
                    uid = String.valueOf(intent.getLongExtra("uid", 0L));
                }
            } catch (Exception e) {
                uid = String.valueOf(intent.getLongExtra("uid", 0L));
            }
        }
        String cloudExt = "";
        if (intent.hasExtra("cloud_ext")) {
            cloudExt = intent.getStringExtra("cloud_ext");
        }

        PreferenceHelper.writeString("key_login_type", intent.getStringExtra("account_type"));
        PreferenceHelper.writeString("key_cloud_ext", cloudExt);

        refreshWithToken(activity, intent.getStringExtra("refresh_token"), uid, cloudExt);
    }

    /**
     * Terminal step: delivers the result, successful or not, to AccountLoginManager and closes the
     * activity, so it must come last on its path.
     */
    private void saveLoginAndFinish(Activity activity, Result<LoginResponse> response) {
        AccountLoginManager.getInstance().onAccountChecked(response);
        activity.finish();
    }

    // Verify captcha if the login response asks for it
    private void verifyCaptchaIfNeeded(final Activity activity, final Result<LoginResponse> got, final String refreshToken, final String uid) {
        final LoginResponse response = got.getData();
        // When verification is required, a successful captcha form triggers requestRefreshLogin,
        // whose success comes back here. The loop repeats until the server stops asking or the
        // captcha step fails. A failed captcha is wrapped as a LoginResponse Result and ends the
        // flow.
        if (response.needsVerify()) {
            new VerifyDialogFactory().showDialog(activity, response.verifyModel, uid, new ResponseCallback<FormParams>() {
                @Override
                public void onResult(Result<FormParams> captchaResult) {
                    if (captchaResult.isSuccess()) {
                        requestRefreshLogin(activity, refreshToken, uid, captchaResult.getData());
                    } else {
                        saveLoginAndFinish(activity, new Result<LoginResponse>(captchaResult));
                    }
                }
            });
            return;
        }
        saveLoginAndFinish(activity, got);
    }

    /**
     * Re-posts the refresh token and the captcha form as JSON, added to the parameter pairs
     * SdkCore looks up for this uid. Success goes back through the captcha check, and failure goes
     * to fallbackRefresh.
     */
    private void requestRefreshLogin(final Activity activity, final String refreshToken, final String uid, FormParams verify) {
        final Params<String, String> params = SdkCore.getInstance().lookupPair(uid)
                .with("captcha", verify.toJson()).with("refresh_token", refreshToken);

        ApiRequest.post().setUrl("https://api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params).executeAsyncTyped(LoginResponse.class, new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> refreshResult) {
                if (refreshResult.isSuccess()) {
                    verifyCaptchaIfNeeded(activity, refreshResult, refreshToken, uid);
                    return;
                }
                fallbackRefresh(activity, refreshResult);
            }
        });
    }

    /**
     * First exchange of the refresh token, through SdkCore.signInWithCode, with the same success
     * and failure routing as requestRefreshLogin.
     */
    private void refreshWithToken(final Activity activity, final String refreshToken, final String uid, String captcha) {
        SdkCore.getInstance().signInWithCode(refreshToken, uid, captcha, new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                if (result.isSuccess()) {
                    verifyCaptchaIfNeeded(activity, result, refreshToken, uid);
                } else {
                    fallbackRefresh(activity, result);
                }
            }
        });
    }

    /**
     * Reports the failed refresh with stage "refresh", the result's code and message and the game
     * center version. It then delivers the error result and finishes the activity, as
     * saveLoginAndFinish does.
     */
    private void fallbackRefresh(Activity activity, Result<LoginResponse> errorResponse) {
        new ErrorReporter().withAction("login.auth.refresh_token")
                .withActivity(activity)
                .withStatusCode(errorResponse.getCode())
                .withErrorResponse(errorResponse.getMessage())
                .withKeyValue("game_box_version", AppUtils.fetchGameCenterVersionName())
                .withKeyValue("stage", "refresh")
                .send();

        AccountLoginManager.getInstance().onAccountChecked(errorResponse);
        activity.finish();
    }

    /**
     * Must be called from the host's activity-result callback. RESULT_OK with data continues the
     * login; RESULT_CANCELED ends with code 18 and the user-cancelled message.
     */
    void onOauthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.verbose("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s", requestCode,
                resultCode, data == null ? "empty intent" : String.valueOf(data.getExtras()));
        if (requestCode == oauthRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The udid extra is stored through storeValue before the rest of the intent is
                // processed; startGameBoxOauth sends getStoredValue as the channel extra.
                SdkCore.getInstance().storeValue(data.getStringExtra("udid"));

                // store data
                handleOauthIntent(activity, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                saveLoginAndFinish(activity, new Result<LoginResponse>(18, false,
                        ResourceIds.getStringId("m4399_ope_account_login_user_cancelled")));
            } else {
                // Any other result code, or RESULT_OK without data, is reported and then delivered
                // to AccountLoginManager as a cancel before the activity closes.
                new ErrorReporter().withAction("login.auth.refresh_token")
                        .withIntent(data)
                        .withStatusCode(resultCode)
                        .withKeyValue("game_box_version", AppUtils.fetchGameCenterVersionName())
                        .withKeyValue("stage", "parse")
                        .send();
                saveLoginAndFinish(activity, new Result<LoginResponse>(18, false,
                        ResourceIds.getStringId("m4399_ope_account_login_user_cancelled")));
            }
        }
    }

    /**
     * Targets the game center package explicitly, using the caller's action. The trace extra is
     * built from the resource name behind the login string id.
     */
    void startGameBoxOauth(Fragment fragment, String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");

        SdkCore sdk = SdkCore.getInstance();
        intent.putExtra("client_id", sdk.getLaunchInfo().basic.clientId);
        intent.putExtra("game_id", sdk.getLaunchInfo().gameBox.boxId);
        intent.putExtra("device_id", sdk.getStoredSecret());
        intent.putExtra("game_key", OperateSdk4.getInstance().getAccountCallback().getGameKey());
        intent.putExtra("channel", sdk.getStoredValue());
        intent.putExtra("uid", sdk.getUser().uid);
        intent.putExtra("intent_external_trace", new EventKeyBuilder()
                .addPart(ResourceIds.nameOf(ResourceIds.getStringId("m4399_ope_game_box_from_login")))
                .build());
        Logger.verbose("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());

        Activity activity = fragment.getActivity();
        // If the fragment's activity is not alive, nothing is started, so onOauthResult is never
        // reached and nothing is delivered to AccountLoginManager.
        if (!AppCheck.isActivityAlive(activity)) {
            Logger.error("Use GameBox Intent, startGameBoxOauth activity invalid");
            return;
        }

        // If starting fails, for example because no activity handles the intent, the user sees a
        // toast and the failure is reported with the host activity's class name. This path
        // delivers no Result to AccountLoginManager.
        try {
            fragment.startActivityForResult(intent, oauthRequestCode);
            OperateSdk2.Options options = OperateSdk2.getOptions();
            // The enter and exit animation ids come from the OperateSdk2 option fields buildCode
            // and cacheSize.
            activity.overridePendingTransition(options.buildCode, options.cacheSize);
        } catch (Exception e) {
            AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReporter().withAction("operate.gamebox.launch_app")
                    .withIntent(intent)
                    .withThrowable(e)
                    .withEntry(activity.getClass().getSimpleName())
                    .send();
        }
    }
}
