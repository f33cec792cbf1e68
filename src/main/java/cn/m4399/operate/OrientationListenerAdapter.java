package cn.m4399.operate;

/**
 * An account listener with empty bodies; the init wrappers override only onLoginUser.
 */
public abstract class OrientationListenerAdapter implements OperateSdk4.AccountListener {
    @Override
    public void onLogin(boolean result) {
    }

    @Override
    public void onLoginUser(boolean result, UserInfo user) {
    }

    @Override
    public void onLogout(boolean result, UserInfo user) {
    }
}
