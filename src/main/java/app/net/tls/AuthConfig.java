/*
 * Process-wide static holder for authentication settings: app key, carrier, trace and session ids,
 * timing, sign, result listener and UI language, plus the blank check the other classes use.
 */
package app.net.tls;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

/**
 * 认证参数配置缓存
 */
public final class AuthConfig {
    public static String appKey = "";
    /**
     * 运营商类型，默认CU
     */
    private static String carrier = "CU";

    private static String traceId = "";

    private static String sessionId = "";
    /**
     * 过期时间
     */
    private static long expireTime;

    private static long startTime;

    private static String sign = "";

    public static ResultListener listener = null;

    /**
     * 支持的语言类型(默认简体)
     */
    public static UniAccountHelper.Language language = UniAccountHelper.Language.SIMPLECHINESE;

    public static String getCarrier() {
        return carrier;
    }

    public static void setStartTime(long start) {
        startTime = start;
    }

    public static void setCarrier(String carrier) {
        AuthConfig.carrier = carrier;
    }

    public static void setTraceId(String traceId) {
        AuthConfig.traceId = traceId;
    }

    public static void setSessionId(String sessionId){
        AuthConfig.sessionId = sessionId;
    }

    public static void setExpireTime(long expireTime) {
        AuthConfig.expireTime = expireTime;
    }

    public static void setSign(String sign) {
        AuthConfig.sign = sign;
    }

    /**
     * Clears sign, trace id and both times; carrier, sessionId, appKey, listener and language keep
     * their values.
     */
    public static void reset() {
        setSign("");
        setTraceId("");
        setStartTime(0);
        setExpireTime(0);
    }

    /**
     * Treats as blank null, empty and whitespace-only text and the literal string "null", so
     * "null" is rejected while " a " passes.
     */
    public static Boolean isNotBlank(String text) {
        if (!(text == null || text.length() == 0 || text.trim().length() == 0 || "null".equals(text) || text.equals(""))) {
            return true;
        }
        return false;
    }

}
