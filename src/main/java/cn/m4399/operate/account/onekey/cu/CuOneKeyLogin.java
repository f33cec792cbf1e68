/*
 * Runs one-key login through the Unicom account SDK. loginWithAccount comes first: it initializes
 * the SDK, stores whether new users need confirmation, and has CuPreLoginManager fetch a masked
 * number and access code. login then reuses or refreshes that pre-login, starts CuLoginActivity
 * with the masked number, and installs pendingCallback, which getPendingCallback exposes. When
 * that callback gets a carrier access token, it exchanges the token through TokenExchanger on the
 * UI thread and resets the pre-login state. fillParams builds the signed body shared by the single
 * and multi login exchanges.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.CarrierAuthProvider;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OnEventListener;
import cn.m4399.operate.OnListResult;
import cn.m4399.operate.OperateConfigBuilder;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.ServerConfig;
import cn.m4399.operate.account.login.TokenExchanger;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One-key login for China Unicom (CU).
 */
public class CuOneKeyLogin implements CarrierAuthProvider {
    /**
     * Shared pre-login state. The reset in pendingCallback makes the next login fetch a fresh
     * pre-login.
     */
    final CuPreLoginManager preLoginManager;

    /**
     * Sends the carrier access token to the server; loginWithAccount hands it the CU secret
     * through setToken.
     */
    final TokenExchanger loginRequester;
    private final String serviceName;
    private final String serviceType;
    /**
     * Passed to cuGetToken by CuPreLoginManager; 10 * 1000 = 10000.
     */
    static final int DEFAULT_TIMEOUT = 10 * 1000;
    /**
     * Set by startLoginActivity and cleared after its first run, so a non-null value means a login
     * attempt is still waiting for its result.
     */
    ResponseCallback<String> pendingCallback;
    /**
     * The config passed to login, or a fresh default one; its params go into the exchange body and
     * its pad values into the activity transition.
     */
    OperateConfigBuilder animation;
    /**
     * Copied from clientConfig.isNewerChecked(serviceName) in loginWithAccount; when true, the
     * exchange carries action=confirm_login.
     */
    boolean confirmLogin;
    /**
     * Holds ClientConfig.getUnicomApiUrl() after a successful pre-login in login, and is passed
     * first to exchangeLogin and exchangeMultiLogin.
     */
    String token;
    /**
     * Last carrier access token received by pendingCallback; fillParams reads it, so setToken
     * signs with whatever the latest login left here, or null before any.
     */
    String accessToken;
    private boolean initialized = false;

    public CuOneKeyLogin(String service, String type) {
        serviceName = service;
        serviceType = type;

        preLoginManager = new CuPreLoginManager();
        loginRequester = new TokenExchanger("unicom", "2.9.0", "unicom");
    }

    /**
     * Writes into the caller's map and returns that same map. The signature covers accessToken,
     * clientId, packageName, service and username in that order, so values put into those keys
     * after this call are not covered by sign.
     */
    private Map<String, String> fillParams(String action, Map<String, String> params) {
        params.put("accessToken", accessToken);
        String clientId = UnionLoginManager.getInstance().getAppKey();
        params.put("clientId", clientId);
        String packageName = AppUtils.getDeviceToken();
        params.put("packageName", packageName);
        params.put("service", serviceType);
        // The action argument lands in username: "" for the login exchange, the caller's token for
        // setToken.
        params.put("username", action);
        params.put("sign", ServerConfig.sign(accessToken,
                clientId, packageName, serviceType, action));
        return params;
    }

    private void startLoginActivity(final Activity activity, OperateConfigBuilder configBuilder, final OnListResult resultListener) {
        // Kept in a field because the callback below runs later and still needs it.
        animation = configBuilder != null ? configBuilder : new OperateConfigBuilder();
        final OnEventListener eventListener = UnionLoginManager.getInstance().getLoginListener();
        pendingCallback = new ResponseCallback<String>() {
            @Override
            public void onResult(final Result<String> result) {
                Logger.debug("====== 3.3 Login-Cu callback: %s", result.isSuccess());
                Logger.verbose("****** 3.3 Login-Cu callback: %s", result);

                // Both branches run on the UI thread, including the exchange call and the state
                // reset after it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            // Then request 4399-server by verifying token from 3rd party.
                            accessToken = result.getData();
                            Params loginParams = new Params();
                            if (confirmLogin) {
                                loginParams.with("action", "confirm_login");
                            }
                            loginParams.putAll(animation.getParams());
                            loginRequester.exchangeLogin(token, fillParams("", loginParams),
                                    eventListener, resultListener);
                        } else {
                            // Notify the failure of getting the token.
                            UnionLoginManager.notifyLoginFinished(eventListener,
                                    result.getCode(), result.getMessage());
                        }
                        // Runs on success and on failure alike, so each attempt uses up the
                        // pre-login and the next login calls the SDK again.
                        preLoginManager.reset();
                        pendingCallback = null;
                    }
                });
            }
        };

        // Start the login activity of the 3rd party service.
        Logger.printLong("====== 3.2 Login-Cu start activity...");
        Carrier.logCarrierInfo(ResourceHelper2.getResId("m4399_login_3rd_uc"));

        Intent intent = new Intent(activity, CuLoginActivity.class);
        // Both extras fall back to "" when no pre-login status exists yet.
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", preLoginManager.getFakeMobile());
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLoginManager.getAccessCode());
        activity.startActivity(intent);
        // overridePendingTransition takes enter and exit animation resources; padTop and padBottom
        // are used as those two values.
        activity.overridePendingTransition(animation.getPadTop(),
                animation.getPadBottom());
    }

    /**
     * loginWithAccount calls this every time, and login calls it only when nothing has initialized
     * the SDK yet, so it can run more than once.
     */
    private void initThirdService(ClientConfig clientConfig) {
        UniAccountHelper helper = UniAccountHelper.getInstance();
        helper.setUseCacheFlag(false);
        helper.init(OperateSdk2.getAppContext(), clientConfig.getCuSecret(), false);

        initialized = true;
        // getToken returns serviceName, not a token.
        Logger.debug("====== 1.2 Init 3rd service: %s, %s ", getToken(), isLoggedIn());
    }

    ResponseCallback<String> getPendingCallback() {
        return pendingCallback;
    }

    // region CarrierAuthProvider

    @Override
    public void login(final Activity activity, ClientConfig clientConfig,
                      OperateConfigBuilder configBuilder, final OnEventListener eventListener,
                      final OnListResult resultListener) {
        // Covers login being called before loginWithAccount; confirmLogin then stays false and the
        // pre-login manager has no appId or service type yet.
        if (!initialized) {
            initThirdService(clientConfig);
            Logger.debug("====== 3.1 Login-Cu: 3rd service OK: %s", initialized);
        }

        // Reuses a still-valid pre-login, otherwise asks the SDK again before starting the
        // activity.
        preLoginManager.requestPreLogin(new ResponseCallback<CuPreLoginStatus>() {
            @Override
            public void onResult(Result<CuPreLoginStatus> result) {
                if (result.isSuccess()) {
                    token = ClientConfig.getUnicomApiUrl();
                    // Start login activity.
                    startLoginActivity(activity, configBuilder, resultListener);
                } else {
                    // Notify the failure of the pre-login.
                    UnionLoginManager.notifyLoginFinished(eventListener,
                            result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void loginWithAccount(ClientConfig clientConfig, final InitCallback next) {
        // The CU secret serves both as the pre-login appId and as the requester's token.
        String token = clientConfig.getCuSecret();
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(clientConfig.getCuKey())) {
            // Both the CU secret and the CU key must be non-empty; otherwise it reports code 180
            // and initializes nothing.
            next.onResult(180L,
                    ResourceHelper2.getString(ResourceHelper2.getResId("m4399_login_error_config_miss")));
            return;
        }

        initThirdService(clientConfig);
        // Must be set before prepare, which passes it on to decide whether the phone check runs.
        confirmLogin = clientConfig.isNewerChecked(serviceName);
        preLoginManager.prepare(token, serviceType, confirmLogin, next);
        loginRequester.setToken(token);
    }

    @Override
    public void notifyResult(final InitCallback callback) {
        // initialized acts as the readiness test; before initThirdService this reports code 80103
        // without calling the SDK.
        if (isLoggedIn()) {
            preLoginManager.requestPreLogin(new ResponseCallback<CuPreLoginStatus>() {
                @Override
                public void onResult(Result<CuPreLoginStatus> result) {
                    // newPhoneNo comes from checkPhone, which runs only when confirmLogin is set,
                    // so the rejection with code 6 needs all three conditions.
                    if (result.isSuccess() && confirmLogin &&
                            preLoginManager.getPreLoginInfo().isNewPhoneNo()) {
                        // New users are not allowed to log in.
                        callback.onResult(6L,
                                ResourceHelper2.getString(ResourceHelper2.getResId("m4399_login_error_new_user_disabled")));
                    } else {
                        callback.onResult(result.getCode(), result.getMessage());
                    }
                }
            });
        } else {
            // The 3rd party service is not initialized.
            callback.onResult(80103L,
                    ResourceHelper2.getString(ResourceHelper2.getResId("m4399_login_error_not_init")));
        }
    }

    @Override
    public PreLoginStatus2 getSdkConfig() {
        // Before any pre-login this is a fallback status with code 80104.
        return preLoginManager.getPreLoginInfo();
    }

    @Override
    public void setToken(String token) {
        // Multi-login reuses the stored endpoint and access token and puts the given token into
        // the username field.
        loginRequester.exchangeMultiLogin(this.token,
                fillParams(token, new HashMap<String, String>()),
                UnionLoginManager.getInstance().getLoginListener());
    }

    @Override
    public String getToken() {
        return serviceName;
    }

    @Override
    public boolean isLoggedIn() {
        return initialized;
    }

    OperateConfigBuilder getAnimation() {
        return animation;
    }
    // endregion CarrierAuthProvider
}
