/*
 * Builds a JSON report body: the put methods add entries to one shared extras object and return
 * the same payload for chaining. build then adds sdk, app and device sections to that object and
 * wraps it with a timestamp under "kv". JSON errors are printed rather than thrown, and a failed
 * build returns an empty object.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.result.Result;

public class ReportPayload {
    public static final String PRE_LOGIN = "pre_login";
    public static final String CHECK_PHONE = "check_phone";
    public static final String THIRD_PARTY_LOGIN = "3rd_login";
    public static final String CRASH = "crash";
    private final JSONObject extras;

    public ReportPayload() {
        this.extras = new JSONObject();
    }

    /**
     * Lowercases the detected carrier's enum name and maps it through REPORT_NAMES, passing
     * "unknown" as the default.
     */
    private static String carrierName() {
        String name = Carrier.detectCarrier().name().toLowerCase();
        return Carrier.REPORT_NAMES.lookup(name, "unknown");
    }

    public ReportPayload putResult(Result<?> result) {
        try {
            // Nests code, success flag, message and the data rendered with String.valueOf, so null
            // data becomes the text "null".
            extras.put("result", new JSONObject()
                    .put("code", result.getCode())
                    .put("success", result.isSuccess())
                    .put("message", result.getMessage())
                    .put("data", String.valueOf(result.getData()))
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportPayload putSubject(String subject) {
        return putString("subject", subject);
    }

    public ReportPayload putJson(String key, Object value) {
        try {
            // Null becomes an empty string, a JSONObject is stored as is, a String is parsed as
            // JSON and anything else is stored as its string form; a String that is not valid JSON
            // lands in the catch and is stored raw, so "abc" stays "abc".
            if (null == value) {
                extras.put(key, "");
            } else if (value instanceof JSONObject) {
                extras.put(key, value);
            } else if (value instanceof String) {
                extras.put(key, new JSONObject(String.valueOf(value)));
            } else {
                extras.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Fallback
            try {
                extras.put(key, String.valueOf(value));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return this;
    }

    public ReportPayload putString(String key, String value) {
        // Empty keys and null values are skipped silently instead of being stored.
        if (TextUtils.isEmpty(key) || value == null) {
            return this;
        }

        try {
            extras.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportPayload putThirdPartyInfo(String name, String version, String operator, String appKey) {
        try {
            // The operator code is stored both as a carrier name and as the hex encoding of its
            // default-charset bytes.
            extras.put("p3rdInfo", new JSONObject()
                    .put("name", name)
                    .put("version", version)
                    .put("appId", appKey)
                    .put("carrier", Carrier.getOperatorName(operator))
                    .put("mnc_prev", String.valueOf(HexCodec.encodeHex(operator.getBytes())))
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public JSONObject build() {
        PackageInfo pack = AppUtils.getPackageInfo4(OperateSdk2.getAppContext().getPackageName());
        try {
            // JSONObject.put returns the same object, so app and device are chained onto extras
            // beside sdk rather than nested inside the sdk object.
            extras.put("sdk", new JSONObject()
                    .put("versionName", "2.9.0")
                    .put("versionCode", 100))
                    .put("app", new JSONObject()
                            .put("clientId", UnionLoginManager.getInstance().getAppKey())
                            .put("pkgName", pack.packageName)
                            .put("versionName", pack.versionName)
                            .put("versionCode", pack.versionCode))
                    .put("device", new JSONObject()
                            .put("platform", "Android")
                            .put("model", DeviceInfo.model)
                            .put("version", DeviceInfo.version)
                            .put("apiLevel", DeviceInfo.apiLevel)
                            .put("carrier", carrierName())
                            .put("mnc_now", String.valueOf(HexCodec.encodeHex(Carrier.getSimOperator().getBytes())))
                    );

            // Each call stamps a fresh timestamp; repeated calls rewrite the same sdk, app and
            // device keys in extras.
            return new JSONObject()
                    .put("ts", System.currentTimeMillis())
                    .put("kv", extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }
}
