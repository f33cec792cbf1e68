/*
 * Holds one pre-login result (app id and key, operator type, trace id, token) in final fields that
 * are set once by the constructor and read through getters.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.login.UnionLoginManager;

public class PreLoginInfo {
    private final String appId;
    private final String appKey;
    private final String operatorType;
    private final String traceId;
    private final String token;

    public PreLoginInfo(String appId, String appKey, String operatorType, String traceId, String token) {
        this.appId = appId;
        this.appKey = appKey;
        this.operatorType = operatorType;
        this.traceId = traceId;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getOperatorType() {
        return operatorType;
    }

    public String getTraceId() {
        return traceId;
    }

    public void report() {
        // Hands this whole object to submitNegotiation on the UnionLoginManager singleton.
        UnionLoginManager.getInstance().submitNegotiation(this);
    }

    public String getAppId() {
        return appId;
    }
}
