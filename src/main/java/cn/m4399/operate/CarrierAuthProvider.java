/*
 * Declares the contract for a carrier-based login provider: it keeps a login token readable and
 * writable through the getter and setter, runs the login flow for an activity with the given
 * configs and listeners, supports a login via account with an init callback, and exposes its
 * preload configuration. The string constants are carrier labels; UNICOM and UNICOM_LOWER hold the
 * same value.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.login.ClientConfig;

public interface CarrierAuthProvider {

    String CT_MOBILE = "CtMobile";

    String UNICOM = "unicom";

    String WO = "wo";

    String CU_TELECOM = "CuTelecom";

    String CMCC = "cmcc";

    String TIANYI = "tianyi";

    String UNICOM_LOWER = "unicom";

    String TELECOM = "telecom";

    String MOBILE = "mobile";

    String CM_MOBILE = "CmMobile";

    String CT_TELECOM = "CtTelecom";

    String CT_UNICOM = "CtUnicom";

    String CU_MOBILE = "CuMobile";

    String CU_UNICOM = "CuUnicom";

    String CM_TELECOM = "CmTelecom";

    String CM_UNICOM = "CmUnicom";

    boolean isLoggedIn();

    void setToken(String token);

    String getToken();

    void login(Activity activity, ClientConfig clientConfig, final OperateConfigBuilder authConfig, final OnEventListener onEventListener, final OnListResult onResult);

    void loginWithAccount(ClientConfig clientConfig, InitCallback initCallback);

    void notifyResult(final InitCallback callback);

    PreLoginStatus2 getSdkConfig();
}
