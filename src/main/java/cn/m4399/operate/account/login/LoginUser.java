/*
 * Parses a token exchange response: isSuccess accepts a body code of 100 or 200, and parse copies
 * the user fields and turns each object in the accounts array into a PreLoginInfo.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.PreLoginInfo;
import cn.m4399.operate.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer to a carrier token exchange: code 100 carries the signed-in user; another
 * success carries the phone number and its accounts to pick from.
 */
public class LoginUser implements ResponseParser {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean registered;
    String phone;
    final List<PreLoginInfo> accounts = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // The code argument is not consulted; only the body's own code field decides.
        return body.optInt("code") == 100 || body.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject result) {
        uid = result.optString("uid");
        accessToken = result.optString("access_token");
        refreshToken = result.optString("refresh_token");
        // optString gives "" for a missing field, and registered is true only for the value 1.
        registered = result.optInt("registered") == 1;
        phone = result.optString("phone");
        JSONArray list = result.optJSONArray("accounts");
        // A missing accounts array leaves the list empty, and entries that are not objects are
        // skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) {
                // Title is the user name, the token field carries the avatar url.
                accounts.add(new PreLoginInfo(o.optString("uid"), o.optString("uid"), o.optString("username"),
                        o.optString("login_time"), o.optString("avatar")));
            }
        }
    }

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        // Shows the account count rather than the list, and leaves out both tokens.
        return "LoginUser{uid='" + uid + "', registered=" + registered + ", phone='" + phone + "', accounts="
                + accounts.size() + '}';
    }
}
