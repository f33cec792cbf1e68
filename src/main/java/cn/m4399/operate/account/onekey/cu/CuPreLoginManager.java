/*
 * Holds Unicom pre-login state for CuOneKeyLogin. prepare stores the appId, service type and
 * confirm flag, which later preLogin and checkPhone calls read for stats, error reports and
 * request bodies, so it should run before requestPreLogin. preLogin clears the SDK cache and calls
 * cuGetToken for a masked number and access code. When confirmLogin is set, it then posts a signed
 * check request to learn whether the number is new before calling back. requestPreLogin skips the
 * SDK while the stored status is valid, and reset throws the status away.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ErrorReportRequest;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ReportPayload;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.ServerConfig;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The pre-login management of CUCC (China Unicom).
 */
class CuPreLoginManager {
    // The pre-login status.
    private CuPreLoginStatus preLoginStatus;
    /**
     * The CU secret from prepare; here it only tags stat events and error reports.
     */
    private String appId;
    private String serviceType;
    private boolean confirmLogin;

    /**
     * The listener gets preLoginStatus.toString(); callers read the preLoginStatus field rather
     * than parse that string.
     */
    private void preLogin(final ResultListener listener) {
        final StatEvent event = new StatEvent()
                .setFilter("unicom", serviceType, appId)
                .setAction("pre_login")
                .start();

        // Read before the async call so both the SDK and the check-phone error reports carry the
        // same operator value.
        final String cuMno = Carrier.getSimOperator();
        UniAccountHelper helper = UniAccountHelper.getInstance();
        // Clear the cache.
        helper.clearCache();
        // Get token for later login.
        helper.cuGetToken(CuOneKeyLogin.DEFAULT_TIMEOUT, new ResultListener() {
            @Override
            public void onResult(String result) {
                // Each SDK reply replaces the stored status, valid or not.
                preLoginStatus = CuPreLoginStatus.parse(result);
                // The stat event finishes only on success; on failure it stays open and the raw
                // status goes into an error report.
                if (preLoginStatus.isValid()) {
                    event.finish();
                    // checkPhone notifies the listener itself once its network reply arrives.
                    if (confirmLogin) {
                        // Check whether the phone number is new.
                        checkPhone(cuMno, listener);
                    } else {
                        listener.onResult(preLoginStatus.toString());
                    }
                } else {
                    ErrorReportRequest.reportErrors(new JSONObject[]{
                            new ReportPayload().putSubject("pre_login")
                                    .putJson("p3rdErr", preLoginStatus.toJsonString())
                                    .putThirdPartyInfo("unicom", "6.1.1",
                                            cuMno, appId)
                                    .build()
                    });

                    listener.onResult(preLoginStatus.toString());
                }
            }
        });
    }

    private void checkPhone(final String cuMno, final ResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "check");
        // The SDK access code serves as accessToken, and the signature uses an empty username, the
        // same shape as fillParams("") in CuOneKeyLogin.
        String accessToken = preLoginStatus.accessCode;
        params.put("accessToken", accessToken);
        String clientId = UnionLoginManager.getInstance().getAppKey();
        params.put("clientId", clientId);
        String packageName = AppUtils.getDeviceToken();
        params.put("packageName", packageName);
        params.put("service", serviceType);
        params.put("username", "");
        params.put("sign", ServerConfig.sign(accessToken,
                clientId, packageName, serviceType, ""));

        final StatEvent event = new StatEvent()
                .setFilter("unicom", serviceType, appId)
                .setAction("check_phone")
                .start();
        ApiRequest.post()
                .setUrl(ClientConfig.getUnicomApiUrl())
                .addBodyParams(params)
                .executeAsyncTyped(CuCheckPhoneResult.class, new ResponseCallback<CuCheckPhoneResult>() {
                    @Override
                    public void onResult(Result<CuCheckPhoneResult> result) {
                        if (result.isSuccess()) {
                            event.finish();
                            CuCheckPhoneResult data = result.getData();
                            // Only the new-number flag changes; the access code and masked number
                            // stay as the SDK returned them.
                            preLoginStatus.newPhoneNo = data.isNewer;
                        } else {
                            ErrorReportRequest.reportErrors(new JSONObject[]{
                                    new ReportPayload().putSubject("check_phone")
                                            .putResult(result)
                                            .putThirdPartyInfo("unicom", "6.1.1",
                                                    cuMno, appId)
                                            .build()
                            });
                            // The replacement keeps only the request's code and message; its exp
                            // is 0, so isValid is false and the next requestPreLogin calls the SDK
                            // again.
                            preLoginStatus = new CuPreLoginStatus(result);
                        }
                        listener.onResult(preLoginStatus.toString());
                    }
                });
    }

    private boolean hasValidStatus() {
        // False before the first pre-login and after any failure or expiry.
        return preLoginStatus != null && preLoginStatus.isValid();
    }

    String getAccessCode() {
        // Returns "" rather than null when nothing has been fetched.
        return preLoginStatus != null ? preLoginStatus.accessCode : "";
    }

    void requestPreLogin(final ResponseCallback<CuPreLoginStatus> callback) {
        if (hasValidStatus()) {
            Logger.printLong("====== 2.1.0 CU SDK use current preLogin state");
            // The success result carries no data; callers read the masked number and access code
            // through the getters.
            callback.onResult(new Result<CuPreLoginStatus>(Result.SUCCESS));
            return;
        }
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.debug("====== 2.1.1 CU SDK preLogin: %s", hasValidStatus());
                Logger.verbose("****** 2.1.1 CU SDK preLogin: %s", result);

                // Passes the stored status, which checkPhone may have replaced, rather than the
                // listener's string.
                callback.onResult(new Result<>(preLoginStatus.resultCode,
                        preLoginStatus.isValid(), preLoginStatus.resultMsg));
            }
        });
    }

    void prepare(String appId, String serviceType,
                 boolean confirmLogin, final InitCallback callback) {
        this.appId = appId;
        this.serviceType = serviceType;
        this.confirmLogin = confirmLogin;
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.debug("====== 1.2 Pre-Login CU SDK: %s", hasValidStatus());
                Logger.verbose("****** 1.2 Pre-Login CU SDK: %s", result);
                // A resultCode of 0 means success here, because parse maps the SDK's 100 to 0.
                callback.onResult(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    String getFakeMobile() {
        return preLoginStatus != null ? preLoginStatus.fakeMobile : "";
    }

    PreLoginStatus2 getPreLoginInfo() {
        // Before any pre-login, reports code 80104 with carrier 3, type 3 and an empty number.
        return preLoginStatus != null ? preLoginStatus.toPreLoginInfo()
                : new PreLoginStatus2(80104L, 3, 3, "");
    }

    void reset() {
        // A default status has resultCode 80104 and exp 0, so hasValidStatus stays false until the
        // next preLogin.
        preLoginStatus = new CuPreLoginStatus();
    }
}
