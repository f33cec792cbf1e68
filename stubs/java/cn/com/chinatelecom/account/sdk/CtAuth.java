// Stand-in for China Telecom's one-key login SDK: pre-login and auth page driven by the device's SIM state.
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {
    /** No usable SIM card, or init was not called: the carrier can't be asked for a number. */
    public static final int CODE_UNAVAILABLE = 80800;
    public static final int CODE_BACK = 80200;
    public static final int CODE_OTHER_WAY = 80201;
    private static final long ACCESS_CODE_TTL = 10 * 60 * 1000;
    private static final CtAuth INSTANCE = new CtAuth();

    private Context context;
    private String appId;
    private String accessCode;
    private long expiredTime;
    private AuthPageConfig pageConfig;
    private AuthViewConfig viewConfig;
    private ResultListener authListener;
    private Activity authActivity;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    /**
     * appSecret and traceLogger are ignored in this stub, unlike the real SDK, which uses the
     * secret for its requests.
     */
    public void init(Context context, String appId, String appSecret, Object traceLogger) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    private TelephonyManager telephony() {
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private String operatorType() {
        String mccMnc = telephony().getSimOperator();
        if (mccMnc == null || mccMnc.length() < 5) return "";
        String mnc = mccMnc.substring(3);
        if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) return "CT";
        if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc)) return "CU";
        return "CM";
    }

    private static String result(int code, String msg, JSONObject data) {
        try {
            JSONObject json = new JSONObject().put("result", code).put("msg", msg)
                    .put("reqId", UUID.randomUUID().toString());
            return (data == null ? json : json.put("data", data)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * The setting's timeouts are ignored here, and the access code is a random UUID made on the
     * device with no network call; the real SDK fetches the code from its server within those
     * timeouts.
     */
    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        TelephonyManager tm = telephony();
        if (tm == null || TextUtils.isEmpty(appId) || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            accessCode = null;
            listener.onResult(result(CODE_UNAVAILABLE, "no SIM card ready", null));
            return;
        }
        accessCode = UUID.randomUUID().toString().replace("-", "");
        expiredTime = System.currentTimeMillis() + ACCESS_CODE_TTL;
        try {
            listener.onResult(result(0, "success", new JSONObject().put("accessCode", accessCode)
                    .put("expiredTime", expiredTime).put("operatorType", operatorType())));
        } catch (JSONException e) {
            listener.onResult(result(CODE_UNAVAILABLE, e.getMessage(), null));
        }
    }

    public void openAuthActivity(Context context, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        if (accessCode == null || System.currentTimeMillis() >= expiredTime) {
            listener.onResult(result(CODE_UNAVAILABLE, "not pre-logged in", null));
            return;
        }
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.authListener = listener;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(pageConfig.enterAnim, pageConfig.exitAnim);
        }
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity.overridePendingTransition(pageConfig.finishEnterAnim, pageConfig.finishExitAnim);
            authActivity = null;
        }
    }

    private void deliver(String json) {
        ResultListener listener = authListener;
        if (listener != null) listener.onResult(json);
    }

    public void onBack() {
        deliver(result(CODE_BACK, "back", null));
    }

    /**
     * The auth code in this stub is a random UUID made locally, unlike the real SDK, which gets it
     * from its server.
     */
    private void authorize() {
        if (accessCode == null) {
            deliver(result(CODE_UNAVAILABLE, "not pre-logged in", null));
            return;
        }
        try {
            String json = result(0, "success", new JSONObject().put("accessCode", accessCode)
                    .put("authCode", UUID.randomUUID().toString().replace("-", ""))
                    .put("expiredTime", expiredTime).put("operatorType", operatorType()));
            // An access code is good for one login.
            accessCode = null;
            deliver(json);
        } catch (JSONException e) {
            deliver(result(CODE_UNAVAILABLE, e.getMessage(), null));
        }
    }

    /** Called by the auth page: lays out the configured views and binds their clicks. */
    public void attach(final Activity activity) {
        authActivity = activity;
        activity.setContentView(pageConfig.authLayoutId);
        final int[] ids = pageConfig.authViewIds;
        final UiHandler handler = new UiHandler() {
            @Override
            public View findViewById(int id) {
                return activity.findViewById(id);
            }

            @Override
            public void continueExecution() {
                authorize();
            }
        };
        String phone = telephony().getLine1Number();
        TextView phoneView = activity.findViewById(ids[1]);
        if (phoneView != null && phone != null && phone.length() >= 7) {
            phoneView.setText(phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        }
        ImageView logo = viewConfig.logoViewId == 0 ? null : (ImageView) activity.findViewById(viewConfig.logoViewId);
        if (logo != null && viewConfig.logoRes != 0) logo.setImageResource(viewConfig.logoRes);
        TextView privacy = activity.findViewById(viewConfig.privacyTextViewId);
        if (privacy != null && viewConfig.privacyText != null) {
            privacy.setText(viewConfig.privacyText);
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        bind(activity, ids[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        bind(activity, ids[6], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(result(CODE_OTHER_WAY, "other login way", null));
            }
        });
        bind(activity, ids[3], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewConfig.clickListener != null && viewConfig.clickIds.contains(ids[3])) {
                    viewConfig.clickListener.onClick(v, handler);
                } else {
                    authorize();
                }
            }
        });
        for (final Integer id : viewConfig.clickIds) {
            if (id != ids[3]) {
                bind(activity, id, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewConfig.clickListener.onClick(v, handler);
                    }
                });
            }
        }
    }

    private static void bind(Activity activity, int id, View.OnClickListener listener) {
        View view = id == 0 ? null : activity.findViewById(id);
        if (view != null) view.setOnClickListener(listener);
    }
}
