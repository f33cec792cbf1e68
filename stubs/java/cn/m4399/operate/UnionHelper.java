// Stand-in for the China Mobile one-key login SDK behind its wrapper: pre-login and auth page driven by the device's SIM state.
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class UnionHelper {
    public static final int CODE_SUCCESS = 100;
    public static final int CODE_BACK = 101;
    public static final int CODE_OTHER_WAY = 102;
    /** No usable SIM card, no pre-login, or missing app id and key. */
    public static final int CODE_UNAVAILABLE = 103;
    public static final String CODE_PAGE_SHOWN = "200087";
    private static final long EXPIRES_IN = 2 * 60 * 1000;
    private static UnionHelper instance;

    private final Context context;
    private Object uiConfig;
    private OnJsonResult pageListener;
    private JsonResultListener2 loginListener;
    private String token;
    private Activity page;

    private UnionHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One helper per process, as the SDK keeps one auth page. */
    public static synchronized UnionHelper create(Context context) {
        if (instance == null) {
            instance = new UnionHelper(context);
        }
        return instance;
    }

    public void attachUi(Object uiConfig) {
        this.uiConfig = uiConfig;
    }

    public void setResultListener(OnJsonResult listener) {
        this.pageListener = listener;
    }

    private static JSONObject json(int code, String desc) {
        try {
            return new JSONObject().put("resultCode", code).put("desc", desc)
                    .put("traceId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Pre-login: asks for a number token when a SIM card is ready. */
    public void getPhoneInfo(String appId, String appKey, JsonResultListener2 listener) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || tm == null
                || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            token = null;
            listener.onResult(CODE_UNAVAILABLE, json(CODE_UNAVAILABLE, "no SIM card ready"));
            return;
        }
        token = UUID.randomUUID().toString().replace("-", "");
        JSONObject result = json(CODE_SUCCESS, "success");
        try {
            result.put("operatorType", "CM").put("scripExpiresIn", EXPIRES_IN);
        } catch (JSONException ignored) {
        }
        listener.onResult(CODE_SUCCESS, result);
    }

    public void login(String appId, String appKey, JsonResultListener2 listener, int requestCode) {
        if (token == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            listener.onResult(CODE_UNAVAILABLE, json(CODE_UNAVAILABLE, "not pre-logged in"));
            return;
        }
        loginListener = listener;
        Intent intent = new Intent(context, GenLoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Called by the auth page once it is shown. */
    public void onPageShown(Activity activity) {
        page = activity;
        if (pageListener != null) {
            pageListener.onJsonResult(CODE_PAGE_SHOWN, json(0, "auth page shown"));
        }
    }

    /** Called by the auth page's login button. */
    public void authorize() {
        JSONObject result = json(CODE_SUCCESS, "success");
        try {
            result.put("token", token);
        } catch (JSONException ignored) {
        }
        // A number token is good for one login.
        token = null;
        deliver(CODE_SUCCESS, result);
    }

    private void deliver(int code, JSONObject result) {
        JsonResultListener2 listener = loginListener;
        if (listener != null) {
            listener.onResult(code, result);
        }
    }

    public void goBack() {
        dismiss();
        deliver(CODE_BACK, json(CODE_BACK, "back"));
    }

    public void dismiss() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }
}
