/*
 * Sends OAuth login requests and picks a reachable login URL. requestAuthPage and requestWebLogin
 * both post to OAUTH_URL with the saved pair plus their own fields. resolveLoginUrl probes the
 * main URL and then the backup URL through validateUrl, which issues HEAD requests and reports
 * failures. Results reach the caller only through the given callbacks.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

/**
 * Requests of the OAuth login and checks of its urls.
 */
class OAuthRequester {
    private static final String OAUTH_URL = "https://m.api.example/openapiv2/oauth.html";

    /**
     * Posts the user's state and the login type stored by LoginFlow.startLogin as "source", which
     * defaults to "4399". The stored cloud extension is added only when it is non-empty.
     */
    void requestAuthPage(UserModel user, ResponseCallback<LoginResponse> callback) {
        Map<String, String> param = SdkCore.getInstance().getSavedPair();
        param.put("state", user.state);

        param.put("source",
                PreferenceHelper.readString("key_login_type", "4399"));
        String adTaskExt = PreferenceHelper.readString("key_cloud_ext", "");
        if (!TextUtils.isEmpty(adTaskExt)) {
            param.put("cloud_ext", adTaskExt);
        }

        ApiRequest.post().setUrl(OAUTH_URL).addBodyParams(param)
                .executeAsyncTyped(LoginResponse.class, callback);
    }

    /**
     * Only API levels above KITKAT (19) send a HEAD request. Success maps to Result.SUCCESS; a
     * failure is reported under the given action with the url, and then Result.FAILED is returned.
     */
    void validateUrl(final String action, final String url,
                     final ResponseCallback<Void> callback) {
        // Old devices skip the check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ApiRequest.head().setUrl(url)
                    .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                        @Override
                        public void onResult(Result<JsonResult> result) {
                            if (result.isSuccess()) {
                                callback.onResult(Result.SUCCESS);
                            } else {
                                new ErrorReporter().withAction(action)
                                        .withUrl(url)
                                        .withStatusCode(result.getCode())
                                        .withErrorResponse(result.getMessage())
                                        .send();

                                callback.onResult(Result.FAILED);
                            }
                        }
                    });
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * Posts the remembered account names and top_bar=1, adding the user's state only on the
     * initial request.
     */
    void requestWebLogin(final boolean initially, final ResponseCallback<LoginResponse> callback) {
        final SdkCore core = SdkCore.getInstance();
        final Map<String, String> params = core.getSavedPair();

        params.put("usernames", AccountHistory.getAccounts());
        if (initially) {
            params.put("state", core.getUser().state);
        }
        params.put("top_bar", "1");

        ApiRequest.post().setUrl(OAUTH_URL).addBodyParams(params)
                .executeAsyncTyped(LoginResponse.class, new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        // Special codes count as expected failures and are not reported; any other
                        // failure is reported with the full parameter map before the callback
                        // runs.
                        boolean shouldReport = !result.isSuccess() && !result.isSpecialCode();
                        if (shouldReport) {
                            new ErrorReporter().withAction("login.web.request_url")
                                    .withStatusCode(result.getCode())
                                    .withErrorResponse(result.getMessage())
                                    .withParams(params)
                                    .send();
                        }

                        // An exception thrown by the callback is logged here and then passed on
                        // to the network layer.
                        try {
                            callback.onResult(result);
                        } catch (Throwable e) {
                            Log.e("OAuthRequester", "login callback failed", e);
                            throw e;
                        }
                    }
                });
    }

    /**
     * Validates mainUrl and checks backupUrl only if that fails. If main fails and backup passes,
     * the result is success carrying backupUrl. If both fail, the result is code 23 with the url
     * error text, after one error report for each failed check.
     */
    void resolveLoginUrl(final String mainUrl, final String backupUrl,
                         final ResponseCallback<String> callback) {
        validateUrl("login.web.validate_main", mainUrl, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Will use backup login url while main validating failure.
                if (result.isSuccess()) {
                    callback.onResult(new Result<>(Result.SUCCESS, mainUrl));
                } else {
                    validateUrl("login.web.validate_backup", backupUrl,
                            new ResponseCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        callback.onResult(new Result<>(Result.SUCCESS, backupUrl));
                                    } else {
                                        // If backup fails, just say the url is wrong.
                                        callback.onResult(new Result<String>(
                                                23, false,
                                                ResourceHelper2.getString(
                                                        "m4399_ope_account_url_error")));
                                    }
                                }
                            });
                }
            }
        });
    }
}
