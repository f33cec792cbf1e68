/*
 * Records a pre-login result parsed from JSON together with an absolute expiry time, and treats it
 * as usable only while the result code is 0 and that time has not passed.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class PreLoginStatus {
    /**
     * Two minutes in milliseconds (120000), used when scripExpiresIn is absent.
     */
    private static final int DEFAULT_EXPIRES_IN = 2 * 60 * 1000;

    /**
     * Starts at 80104, so a status whose parsing fails before this field is set keeps a non-zero
     * code and is never valid.
     */
    int resultCode = 80104;
    String resultDesc;
    String operatorType;
    String traceId;

    // 预取号结果过期时间
    long expiredAt;

    static PreLoginStatus fromJson(JSONObject root) {
        PreLoginStatus status = new PreLoginStatus();
        try {
            status.resultCode = ResultMapper.map(root.optInt("resultCode", 80104),
                    80104);
            status.resultDesc = root.optString("desc", "false");
            status.operatorType = root.optString("operatorType", "");
            // The lifetime is added to the current time in milliseconds; with none given and the
            // clock at 1000, expiredAt becomes 121000.
            status.expiredAt = System.currentTimeMillis() + root.optLong("scripExpiresIn", DEFAULT_EXPIRES_IN);
            status.traceId = root.optString("traceId", "");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return status;
    }

    boolean isValid() {
        return resultCode == 0
                && System.currentTimeMillis() < expiredAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}
