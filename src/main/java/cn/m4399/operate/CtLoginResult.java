/*
 * Parses a onekey login JSON response into a result holding a status code, message, tokens,
 * expiry, operator type and request id. fromJson starts from a nonzero default code, so an empty
 * or unparsable response reads as a failure through isSuccess, which accepts only code 0.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of onekey login.
 */
class CtLoginResult {
    private int code;
    private String message;
    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    static CtLoginResult fromJson(String response) {
        CtLoginResult result = new CtLoginResult();
        // This default survives when the response is empty or malformed, or when it has no
        // "result" key, so isSuccess is false in all three cases.
        result.code = 80101;
        if (TextUtils.isEmpty(response)) {
            return result;
        }

        // Only the JSONObject constructor can throw here, since the opt getters return defaults; a
        // malformed response therefore leaves the default code and null message and tokens.
        try {
            JSONObject json = new JSONObject(response);

            // Success on 0.
            result.code = json.optInt("result", 80101);
            result.message = json.optString("msg", "");
            result.reqId = json.optString("reqId");
            // Without a "data" object the token fields stay null, while a present object with
            // missing keys yields empty strings.
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // The access token is read from the "accessCode" key.
                result.accessToken = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }

    boolean isSuccess() {
        return code == 0;
    }

    String getMessage() {
        return message;
    }
}
