package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The China Mobile auth page's result: {resultCode, desc, token}.
 */
class LoginResult {
    int code;
    String message;
    String token;

    static LoginResult parse(JSONObject data) {
        LoginResult result = new LoginResult();
        int sdkCode = data == null ? UnionHelper.CODE_UNAVAILABLE : data.optInt("resultCode", UnionHelper.CODE_UNAVAILABLE);
        result.code = ResultMapper.map(sdkCode, sdkCode);
        result.message = data == null ? "" : data.optString("desc");
        result.token = data == null ? "" : data.optString("token");
        return result;
    }

    boolean isSuccess() {
        return code == 0;
    }

    /**
     * The SDK can't go on at all (no SIM card or no pre-login), so its page has nothing to offer.
     */
    boolean isTerminal() {
        return code == UnionHelper.CODE_UNAVAILABLE;
    }

    @NonNull
    @Override
    public String toString() {
        return "LoginResult{code=" + code + ", message='" + message + "'}";
    }
}
