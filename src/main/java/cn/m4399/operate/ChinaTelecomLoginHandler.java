/*
 * Runs one-key login through the ChinaTelecom account SDK. loginWithAccount checks three
 * ChinaTelecom config values, stores the app id, initializes the SDK and starts a pre-login. login
 * waits for pre-login before openAuthPage shows the SDK's auth activity. A successful auth
 * callback is kept in authResult and sent to TokenExchanger with parameters signed by buildParams;
 * a failure is reported and passed to the login listener. setToken reuses authResult and
 * accessToken from the last successful auth page for a multi-account exchange.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.ServerConfig;
import cn.m4399.operate.account.login.TokenExchanger;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.result.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ChinaTelecom type of one-key login, built on the ChinaTelecom account SDK.
 */
public class ChinaTelecomLoginHandler implements CarrierAuthProvider {

    /**
     * Returned by getToken; holds the constructor's tokenName.
     */
    private final String name;
    private final String service;

    private final CtPreLogin loginFlow;
    private final TokenExchanger sdkClient;

    /**
     * Set by initSdk and never cleared; isLoggedIn reports it, and login checks it so the SDK is
     * initialized only once.
     */
    private boolean initialized;
    /**
     * Stored by loginWithAccount and used for SDK init, pre-login, failure reports and as the
     * token exchanger's token.
     */
    private String appId;
    // The result of the last successful auth page callback.
    private CtLoginResult authResult;
    /**
     * Copied from ClientConfig.getCtApi each time pre-login succeeds in login, then passed to both
     * exchange calls.
     */
    private String accessToken;
    /**
     * The one set of lifecycle callbacks this handler keeps registered; registerPageListener
     * replaces it for each auth page.
     */
    private Application.ActivityLifecycleCallbacks pageCallbacks;

    public ChinaTelecomLoginHandler(String tokenName, String service) {
        name = tokenName;
        this.service = service;
        loginFlow = new CtPreLogin();
        sdkClient = new TokenExchanger("tianyi", "4.5.9", service);
    }

    /**
     * Fills and returns the caller's map, overwriting any same keys. The sign covers six values in
     * a fixed order (access token, auth code, client id, package name, service, user id), so the
     * array must stay in step with the values put in the map.
     */
    private Map<String, String> buildParams(String userId, Map<String, String> params) {
        params.put("accessCode", authResult.accessToken);
        params.put("authCode", authResult.authCode);
        String clientId = UnionLoginManager.getInstance().getAppKey();
        params.put("clientId", clientId);
        String packageName = AppUtils.getDeviceToken();
        params.put("packageName", packageName);
        params.put("service", service);
        params.put("username", userId);
        String sign = ServerConfig.sign(new String[]{authResult.accessToken, authResult.authCode,
                clientId, packageName, service, userId});
        params.put("sign", sign);
        return params;
    }

    /**
     * Report the failure info. This function will be called only for login failure.
     *
     * @param code The result code of the failure.
     * @param info The login result.
     */
    private void reportFailure(int code, CtLoginResult info) {
        ErrorReportRequest.reportErrors(new JSONObject[]{new ReportPayload()
                .putSubject("3rd_login")
                .putResult(new Result(code, false, "3rd login failure", info))
                .putThirdPartyInfo("tianyi", "4.5.9", Carrier.getSimOperator(), appId)
                .build()});
    }

    /**
     * Unregistering the previous callbacks first keeps repeated logins from stacking listeners on
     * the application.
     */
    private void registerPageListener(Activity context, final OperateConfigBuilder config) {
        if (pageCallbacks != null) {
            context.getApplication().unregisterActivityLifecycleCallbacks(pageCallbacks);
        }
        pageCallbacks = new EmptyActivityLifecycleCallbacks() {
            // -1 means the auth page has not been paused yet; 0 and 1 record checked and unchecked
            // at the last pause.
            private int checkedState = -1;

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    CheckBox checkBox = activity.findViewById(
                            ResourceHelper2.getId("ct_auth_privacy_checkbox"));
                    if (checkBox != null) {
                        checkedState = checkBox.isChecked() ? 0 : 1;
                    }
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    ViewClickBinder.bindExtendItems(activity, config.getButtons());
                    UnionLoginManager.getInstance().getSessionCache().applyLabels(activity);

                    CheckBox checkBox = activity.findViewById(ResourceHelper2.getId("ct_auth_privacy_checkbox"));
                    // The configured default is applied only before the first pause, so a choice
                    // the user made survives leaving and returning to the page.
                    if (checkBox != null && checkedState == -1) {
                        checkBox.setChecked(config.isCheckedByDefault());
                    }
                }
            }
        };
        context.getApplication().registerActivityLifecycleCallbacks(pageCallbacks);
    }

    /**
     * Call the ChinaTelecom auth view to log in.
     *
     * @param context  The activity context.
     * @param config   The OperateConfigBuilder instance to customize the UI.
     * @param listener The callback for the login result.
     */
    private void openAuthPage(final Activity context,
                              final OperateConfigBuilder config,
                              final OnListResult listener
    ) {
        final OnEventListener loginListener = UnionLoginManager.getInstance().getLoginListener();
        final OneKeyAuthViewFactory uiFactory = new OneKeyAuthViewFactory(context.getLayoutInflater());
        Logger.printLong("====== 3.2 CtUnion use 3rd service...");
        Carrier.logCarrierInfo(ResourceHelper2.getStringId("m4399_login_3rd_ct"));
        // Watch the ChinaTelecom auth page while it is shown.
        registerPageListener(context, config);
        final AuthViewConfig uiConfig = uiFactory.createAuthViewConfig(config);
        CtAuth.getInstance().openAuthActivity(context, uiFactory.createAuthPageConfig(config), uiConfig, new ResultListener() {
            @Override
            public void onResult(String info) {
                CtLoginResult loginInfo = CtLoginResult.fromJson(info);
                Logger.debug("====== 3.3 CtUnion callback: %s", loginInfo.isSuccess());
                Logger.verbose("****** 3.3 CtUnion callback: %s", loginInfo.getCode());
                if (loginInfo.isSuccess()) {
                    // authResult must be set before buildParams runs, because buildParams reads
                    // its access token and auth code.
                    CtAuth.getInstance().finishAuthActivity();
                    authResult = loginInfo;
                    // Login passes an empty user id and a copy of the config params, so
                    // buildParams does not change the config's own map.
                    sdkClient.exchangeLogin(accessToken,
                            buildParams("", new HashMap<>(config.getParams())),
                            loginListener,
                            listener);
                } else {
                    // Codes 80200 and 80201 close the auth page and are not reported.
                    boolean success = loginInfo.getCode() == 80200 || loginInfo.getCode() == 80201;
                    // Because && binds tighter than ||, the page closes on the two codes above, or
                    // on any other failure when the config has no buttons and the factory's
                    // other-login entry is not visible; otherwise the SDK page is left open.
                    if (success || config.hasNoButtons() && !uiFactory.otherLoginVisible) {
                        CtAuth.getInstance().finishAuthActivity();
                    }

                    // Report error.
                    if (!success) {
                        reportFailure(loginInfo.getCode(), loginInfo);
                    }
                    UnionLoginManager.notifyLoginFinished(loginListener,
                            loginInfo.getCode(), loginInfo.getMessage());
                }
                // Runs after either branch, so the next login goes through preLoginIfNeeded
                // against a reset flow.
                loginFlow.resetPreLogin();
            }
        });
    }

    /**
     * Uses the appId field, which loginWithAccount assigns before calling it, and marks the
     * handler initialized without checking a result from init.
     */
    private void initSdk(ClientConfig config) {
        CtAuth.getInstance().init(OperateSdk2.getAppContext(),
                appId,
                config.getCtSecret(),
                OperateSdk2.getProductInfo());
        initialized = true;
        // Output SDK information.
        Logger.debug("====== 1.2 Init 3rd service: %s ======", getToken() + ", " + isLoggedIn());
    }

    @Override
    public void login(Activity context, ClientConfig clientConfig, OperateConfigBuilder authConfig,
                      OnEventListener eventListener, OnListResult listResult) {
        // Initializes the SDK only when loginWithAccount or an earlier login has not already done
        // so.
        if (!initialized) {
            initSdk(clientConfig);
            Logger.debug("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        // The auth page opens only after pre-login succeeds; a failed pre-login goes straight to
        // the event listener with its code and message.
        loginFlow.preLoginIfNeeded(new ResponseCallback<CtPreLoginStatus>() {
            @Override
            public void onResult(Result<CtPreLoginStatus> result) {
                if (result.isSuccess()) {
                    accessToken = clientConfig.getCtApi();
                    openAuthPage(context, authConfig, listResult);
                } else {
                    UnionLoginManager.notifyLoginFinished(eventListener,
                            result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void loginWithAccount(ClientConfig clientConfig, InitCallback callback) {
        // If any of the three values is null or empty, the method stops here with result code 180
        // and the missing-config string, and nothing is initialized.
        if (TextUtils.isEmpty(clientConfig.getCtAppId()) ||
                TextUtils.isEmpty(clientConfig.getCtSecret()) ||
                TextUtils.isEmpty(clientConfig.getCtApi())) {
            callback.onResult(180L, ResourceHelper2.getString(
                    ResourceHelper2.getStringId("m4399_login_error_config_miss")));
            return;
        }

        appId = clientConfig.getCtAppId();
        initSdk(clientConfig);
        // Pre-login reports to the caller's callback; the exchanger's token is set to the app id
        // afterward.
        loginFlow.startPreLogin(appId, service, callback);
        sdkClient.setToken(appId);
    }

    @Override
    public void notifyResult(final InitCallback callback) {
        // When initialized, the callback gets the pre-login result's code and message; otherwise
        // it gets code 80103 and the not-initialized string.
        if (isLoggedIn()) {
            loginFlow.preLoginIfNeeded(new ResponseCallback<CtPreLoginStatus>() {
                @Override
                public void onResult(Result<CtPreLoginStatus> result) {
                    callback.onResult(result.getCode(), result.getMessage());
                }
            });
            return;
        }
        callback.onResult(80103L,
                ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_login_error_not_init")));
    }

    @Override
    public PreLoginStatus2 getSdkConfig() {
        return loginFlow.getPreLoginState();
    }

    @Override
    public void setToken(String userId) {
        // Exchanges for a given user with a fresh map, reusing authResult and accessToken from the
        // last successful auth page; unlike login, no OnListResult is passed.
        sdkClient.exchangeMultiLogin(accessToken,
                buildParams(userId, new HashMap<>()),
                UnionLoginManager.getInstance().getLoginListener());
    }

    @Override
    public String getToken() {
        return name;
    }

    @Override
    public boolean isLoggedIn() {
        return initialized;
    }
}
