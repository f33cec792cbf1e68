/*
 * Copies a login user's uid, access token, refresh token and registration flag into a standalone
 * LoginUser subtype whose getters return those copied fields.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.login.LoginUser;

public final class CheckItem extends LoginUser {

    /**
     * Reads each value through the source's getters at call time, so later changes to the source
     * object do not reach the copy.
     */
    public static CheckItem from(LoginUser loginUser) {
        CheckItem checkItem = new CheckItem();
        checkItem.uid = loginUser.getUid();
        checkItem.accessToken = loginUser.getAccessToken();
        checkItem.refreshToken = loginUser.getRefreshToken();
        checkItem.registered = loginUser.isRegistered();
        return checkItem;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getUid() {
        return uid;
    }
}
