/*
 * Runs a carrier one-tap login and turns its token into a platform login. loginWithAccount checks
 * the credential, creates the UnionHelper, sets up pre-login and gives the TokenExchanger its
 * token. login then runs pre-login, stores the session id and calls startUnionLogin.
 * startUnionLogin binds custom UI to the carrier's login activity and starts the SDK login; a
 * successful result is exchanged through TokenExchanger with signed parameters. The instance
 * fields unionHelper, sessionId and loginResult are shared between these steps, so
 * loginWithAccount must run before login, and setToken only has a token to send after a successful
 * login.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.ServerConfig;
import cn.m4399.operate.account.login.TokenExchanger;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.result.Result;

public class CmUnionLogin implements CarrierAuthProvider {

    /**
     * Passed as the request code to unionHelper.login together with the result listener.
     */
    private static final int LOGIN_REQUEST_CODE = 110;

    /**
     * The only status the activity-start listener lets through without finishing the login.
     */
    public static final String SUCCESS_CODE = "200087";

    private final String appId;
    /**
     * Pre-login state holder: initPreLogin runs in loginWithAccount, preLogin runs in login and
     * notifyResult, and resetToken runs after every union login callback.
     */
    private final PreLoginManager requestPresenter = new PreLoginManager();
    private final TokenExchanger cmccApi;
    private final String serviceName;

    /**
     * Set only when the SDK login callback succeeds; buildParams reads its token, so it is null
     * until then.
     */
    private LoginResult loginResult;
    private UnionHelper unionHelper;
    /**
     * Taken from credential.getCmApi() once pre-login succeeds, and passed to both exchange calls.
     */
    private String sessionId;

    public CmUnionLogin(String appId, String serviceName) {
        this.appId = appId;
        this.serviceName = serviceName;
        this.cmccApi = new TokenExchanger("cmcc", "5.9.6", serviceName);
    }

    public static UnionHelper createUnionHelper() {
        return UnionHelper.create(OperateSdk2.getAppContext());
    }

    /**
     * Fills the given map in place and returns it, and signs the same five values that go into it.
     * login passes a copy of the config params with an empty username, while setToken passes an
     * empty map with the account id.
     */
    private Map<String, String> buildParams(String platformAccountId, Map<String, String> map) {
        map.put("accessToken", loginResult.token);

        final String clientId = UnionLoginManager.getInstance().getAppKey();
        map.put("clientId", clientId);

        final String deviceId = AppUtils.getDeviceToken();
        map.put("packageName", deviceId);

        map.put("service", serviceName);
        map.put("username", platformAccountId);

        String sign = ServerConfig.sign(loginResult.token, clientId, deviceId, serviceName, platformAccountId);
        map.put("sign", sign);
        return map;
    }

    /**
     * Sends a one-element error report: a failed Result carrying the code and the parsed result,
     * tagged with the SIM operator and the carrier app id.
     */
    private void reportLoginFailure(int code, LoginResult result, String appId) {
        ErrorReportRequest.reportErrors(new JSONObject[]{new ReportPayload()
                .putSubject("3rd_login")
                .putResult(new Result<>(
                        code,
                        false,
                        "cm union login failure",
                        result
                ))
                .putThirdPartyInfo("cmcc", "4.5.9", Carrier.getSimOperator(), appId)
                .build()});
    }

    /**
     * Watch the activity start event called by CM union SDK。
     *
     */
    private void watchLoginActivity(Activity event, OperateConfigBuilder config) {
        // Registered on the Application because the carrier SDK starts its login activity itself,
        // so this is the only place its lifecycle can be seen.
        event.getApplication().registerActivityLifecycleCallbacks(new EmptyActivityLifecycleCallbacks() {
            private boolean isLoginActivity(Activity event) {
                // Matches the activity by exact class name, so any other activity passes through
                // untouched.
                return event.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            // Can run several times for one activity (pre-created, created, resumed). Each run
            // builds a fresh controller and attaches a newly built UI config.
            private void handleActivity(Activity event) {
                if (isLoginActivity(event)) {
                    AccountPageController controller = new AccountPageController();
                    controller.setup(config);
                    final LoginUiConfig.LoginUiConfigBuilder builder = controller.bindView(event, config);

                    unionHelper.attachUi(builder.build());
                }
            }

            // Android calls onActivityPreCreated only from API 29 on, so onActivityCreated covers
            // older devices as well.
            @Override
            public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Logger.error("---- onActivityPreCreated  ----");

                handleActivity(activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                Logger.error("++++ onActivityCreated  ++++");

                handleActivity(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // On resume, the UI is attached again and the cached session labels are then
                // applied to the same activity.
                if (isLoginActivity(activity)) {
                    handleActivity(activity);
                    UnionLoginManager.getInstance().getSessionCache().applyLabels(activity);
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Stop watching after the first destroyed activity.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    private void startUnionLogin(Activity event, String cmAppId, String cmSecret,
                                 OperateConfigBuilder config, OnListResult listener) {
        final OnEventListener loginListener = UnionLoginManager.getInstance().getLoginListener();
        // Any status other than SUCCESS_CODE is parsed with Integer.parseInt, so those statuses
        // have to be numeric text.
        unionHelper.setResultListener(new OnJsonResult() {
            @Override
            public void onJsonResult(String status, JSONObject description) {
                Logger.debug("====== 3.3 CmUnion activity start result: %s(%s)", status, SUCCESS_CODE);
                // Any status other than the success code finishes the login.
                if (!status.equals(SUCCESS_CODE)) {
                    UnionLoginManager.notifyLoginFinished(loginListener, Integer.parseInt(status), String.valueOf(description));
                }
            }
        });

        Logger.printLong("====== 3.2 CmUnion use 3rd service...");
        Carrier.logCarrierInfo(ResourceHelper2.findStringId("m4399_login_3rd_cm"));
        // Registered before login starts, so the login activity's creation events are not missed.
        watchLoginActivity(event, config);
        unionHelper.login(cmAppId, cmSecret, new JsonResultListener2() {
            @Override
            public void onResult(int status, JSONObject data) {
                // Success stores the result, closes the SDK page and exchanges the token. The
                // config params are copied into a new map because buildParams adds entries to
                // whatever map it gets.
                final LoginResult result = LoginResult.parse(data);
                Logger.debug("====== 3.3 CmUnion callback: %s", result.isSuccess());
                Logger.verbose("****** 3.3 CmUnion callback: %s, %s", status, result.code);
                if (result.isSuccess()) {
                    loginResult = result;
                    unionHelper.dismiss();
                    cmccApi.exchangeLogin(sessionId,
                            buildParams("", new HashMap<>(config.getParams())),
                            loginListener, listener);
                } else {
                    // For example, code 80201 counts as no network: the page is dismissed, no
                    // report is sent, and the listener gets 80201. A terminal failure is dismissed
                    // and reported; any other failure keeps the page open but is still reported
                    // and notified.
                    boolean noNetwork = result.code == 80200 || result.code == 80201;
                    if (noNetwork || result.isTerminal()) {
                        unionHelper.dismiss();
                    }
                    // Report the failure unless it is a network error.
                    if (!noNetwork) {
                        reportLoginFailure(result.code, result, cmAppId);
                    }
                    UnionLoginManager.notifyLoginFinished(loginListener, result.code, result.message);
                }
                // Runs after both the success and the failure branch.
                requestPresenter.resetToken();
            }
        }, LOGIN_REQUEST_CODE);
    }

    @Override
    public void login(Activity event, ClientConfig credential, OperateConfigBuilder config,
                      final OnEventListener loginListener, OnListResult listener) {

        // A failed pre-login notifies the listener passed in here, while startUnionLogin uses the
        // manager's login listener.
        requestPresenter.preLogin(new ResponseCallback<PreLoginStatus>() {
            @Override
            public void onResult(Result<PreLoginStatus> result) {
                if (result.isSuccess()) {
                    // Set before startUnionLogin because the success branch passes it to
                    // exchangeLogin.
                    sessionId = credential.getCmApi();
                    startUnionLogin(event, credential.getCmAppId(), credential.getCmSecret(),
                            config, listener);
                } else {
                    UnionLoginManager.notifyLoginFinished(loginListener, result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * All three credential fields are required. If any is empty, the callback gets 180 with the
     * missing-config message, and no helper is created.
     */
    @Override
    public void loginWithAccount(ClientConfig credential, InitCallback callback) {
        // 非法的 appId 或者 appKey
        if (TextUtils.isEmpty(credential.getCmAppId())
                || TextUtils.isEmpty(credential.getCmSecret())
                || TextUtils.isEmpty(credential.getCmApi())) {
            callback.onResult(180L, ResourceHelper2.getString(ResourceHelper2.findStringId("m4399_login_error_config_miss")));
            return;
        }

        Logger.verbose("****** 0 CmUnion version: %s", "quick_login_android_5.9.6");

        // The helper is created here and only here, so login depends on this call having run
        // first.
        unionHelper = createUnionHelper();
        requestPresenter.initPreLogin(serviceName, credential, callback);
        cmccApi.setToken(credential.getCmAppId());
    }

    @Override
    public void notifyResult(InitCallback callback) {
        // Forwards the pre-login code and message to the callback whether or not pre-login
        // succeeded.
        requestPresenter.preLogin(new ResponseCallback<PreLoginStatus>() {
            @Override
            public void onResult(Result<PreLoginStatus> status) {
                callback.onResult(status.getCode(), status.getMessage());
            }
        });
    }

    @Override
    public PreLoginStatus2 getSdkConfig() {
        return requestPresenter.buildLoginResult();
    }

    @Override
    public void setToken(String platformAccountId) {
        // Sends the stored session id and login token with platformAccountId as username and no
        // config params, to the manager's login listener.
        cmccApi.exchangeMultiLogin(sessionId,
                buildParams(platformAccountId, new HashMap<>()),
                UnionLoginManager.getInstance().getLoginListener());
    }

    @Override
    public String getToken() {
        return appId;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }
}
