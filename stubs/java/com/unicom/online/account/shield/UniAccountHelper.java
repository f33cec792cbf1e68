// Stand-in for China Unicom's one-key login SDK: fetches a pre-login access code according to the device's SIM state.
package com.unicom.online.account.shield;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class UniAccountHelper {
    public static final int CODE_SUCCESS = 100;
    /** No usable SIM card, or init was not called. */
    public static final int CODE_UNAVAILABLE = 1;
    private static final long ACCESS_CODE_TTL = 10 * 60 * 1000;
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();

    private Context context;
    private String appId;
    private boolean useCache;
    private String cached;
    private long cachedUntil;

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void setUseCacheFlag(boolean useCache) {
        this.useCache = useCache;
    }

    public void init(Context context, String appId, boolean debug) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public void clearCache() {
        cached = null;
    }

    private static int operator(String mccMnc) {
        String mnc = mccMnc == null || mccMnc.length() < 5 ? "" : mccMnc.substring(3);
        // 1 mobile, 2 telecom, 3 unicom
        if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc)) return 3;
        if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) return 2;
        return 1;
    }

    public void cuGetToken(int timeoutMs, ResultListener listener) {
        if (useCache && cached != null && System.currentTimeMillis() < cachedUntil) {
            listener.onResult(cached);
            return;
        }
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject json = new JSONObject();
        try {
            json.put("seq", UUID.randomUUID().toString());
            if (tm == null || TextUtils.isEmpty(appId) || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                listener.onResult(json.put("resultCode", CODE_UNAVAILABLE).put("resultMsg", "no SIM card ready")
                        .toString());
                return;
            }
            String phone = tm.getLine1Number();
            long exp = System.currentTimeMillis() + ACCESS_CODE_TTL;
            // The access code is a random UUID made on the device, where the real SDK gets one
            // from the carrier's network; the masked number here comes from the SIM's own line
            // number.
            json.put("resultCode", CODE_SUCCESS).put("resultMsg", "success").put("resultData", new JSONObject()
                    .put("accessCode", UUID.randomUUID().toString().replace("-", ""))
                    .put("fakeMobile", phone != null && phone.length() >= 7
                            ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : "")
                    .put("exp", exp)
                    .put("operator", operator(tm.getSimOperator())));
            cached = json.toString();
            cachedUntil = exp;
            listener.onResult(cached);
        } catch (JSONException e) {
            listener.onResult("{\"resultCode\":" + CODE_UNAVAILABLE + "}");
        }
    }

    /** Languages of the login pages (app.net.tls.AuthConfig keeps one). */
    public enum Language {
        SIMPLECHINESE
    }
}
