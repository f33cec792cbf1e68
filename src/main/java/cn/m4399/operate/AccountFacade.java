/*
 * Static entry points that hold no state and forward each call to the shared UnionLoginManager
 * instance. isLogin reports the manager's initialized flag, cancelLogin asks the manager to fetch
 * the login result, logout clears its login listener and getToken returns the manager's SDK
 * version string.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.login.UnionLoginManager;

public class AccountFacade {

    public static void init(LoginOptions options, TitledMessage message, InitCallback callback) {
        UnionLoginManager.getInstance().init(options, message, callback);
    }

    public static void cancelLogin(InitCallback callback) {
        UnionLoginManager.getInstance().fetchLoginResult(callback);
    }

    public static void logout() {
        UnionLoginManager.getInstance().clearLoginListener();
    }

    public static boolean isLogin() {
        return UnionLoginManager.getInstance().isInitialized();
    }

    public static PreLoginStatus2 getUser() {
        return UnionLoginManager.getInstance().getLoginStatus();
    }

    /**
     * Calls the static UnionLoginManager.getSdkVersion, so no manager instance is fetched here.
     */
    public static String getToken() {
        return UnionLoginManager.getSdkVersion();
    }

    /**
     * Builds a new default OperateConfigBuilder on each call; the next overload takes one from the caller
     * instead.
     */
    public static void login(Activity act, OnEventListener l, OnListResult r) {
        UnionLoginManager.getInstance().login(act, l, r, new OperateConfigBuilder());
    }

    public static void login(Activity act, OnEventListener l, OnListResult r, OperateConfigBuilder p) {
        UnionLoginManager.getInstance().login(act, l, r, p);
    }

    /**
     * Passes no result callback, so the manager's three-argument login overload handles this case.
     */
    public static void login(Activity act, OnEventListener l, OperateConfigBuilder p) {
        UnionLoginManager.getInstance().login(act, l, p);
    }
}
