package cn.m4399.operate;

import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.result.Result;

import org.json.JSONObject;

/**
 * The pre-login of China Mobile: keeps the last status and asks the SDK again once it is spent.
 */
class PreLoginManager {
    private PreLoginStatus status = new PreLoginStatus();
    private String appId;
    private String appKey;

    void initPreLogin(String service, ClientConfig config, final InitCallback callback) {
        appId = config.getCmAppId();
        appKey = config.getCmSecret();
        Logger.verbose("****** 1.2 CmUnion pre-login for %s", service);
        preLogin(new ResponseCallback<PreLoginStatus>() {
            @Override
            public void onResult(Result<PreLoginStatus> result) {
                callback.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    /**
     * A still valid status is passed on as is; otherwise the SDK is asked for a new one.
     */
    void preLogin(final ResponseCallback<PreLoginStatus> callback) {
        if (status.isValid()) {
            callback.onResult(new Result<>(0, true, status.resultDesc, status));
            return;
        }
        UnionHelper.create(OperateSdk2.getAppContext()).getPhoneInfo(appId, appKey, new JsonResultListener2() {
            @Override
            public void onResult(int code, JSONObject response) {
                status = PreLoginStatus.fromJson(response);
                callback.onResult(new Result<>(status.resultCode, status.isValid(), status.resultDesc, status));
            }
        });
    }

    void resetToken() {
        status = new PreLoginStatus();
    }

    PreLoginStatus2 buildLoginResult() {
        return new PreLoginStatus2(status.resultCode, status.operatorType, PreLoginStatus2.SERVICE_TYPE_0, "");
    }
}
