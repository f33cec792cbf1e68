/*
 * Parses a pre-login JSON reply into a status holding code, message, access code, operator type
 * and expiry, then answers whether that result can still be used and which error text to show.
 * Empty input or a parse failure keeps the default code 80104, which getErrorMessage maps to a
 * localized not-pre-logged-in message when no server message was read.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class CtPreLoginStatus {

    int code = 80104;
    private String message;
    private long expiredTime;
    String operatorType;
    private String accessCode;

    static CtPreLoginStatus parse(String s) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        if (TextUtils.isEmpty(s)) {
            return status;
        }

        try {
            JSONObject json = new JSONObject(s);

            // A missing or non-integer result falls back to 80104, the same value an empty reply
            // keeps.
            status.code = json.optInt("result", 80104);
            status.message = json.optString("msg", "");
            // 超出每日调用次数时，使用本地的提示语
            if (status.code == -10008) {
                status.message = ResourceHelper2.getString(
                        ResourceHelper2.getStringId("m4399_login_error_over_limit"));
            }
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Usable only when the code is 0 and the wall clock is still before expiredTime, so a reply
     * without a data object (expiredTime stays 0) is never usable.
     */
    boolean isAvailable() {
        return code == 0
                && System.currentTimeMillis() < expiredTime;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{"
                + "code=" + code
                + ", message='" + message + '\''
                + ", accessCode='" + accessCode + '\''
                + ", expiredTime=" + expiredTime
                + '}';
    }

    String getErrorMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        if (code == 80104) {
            return ResourceHelper2.getString(
                    ResourceHelper2.getStringId("ct_account_error_not_pre_login"));
        }
        return "Unknown error";
    }
}
