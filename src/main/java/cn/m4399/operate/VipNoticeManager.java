/*
 * Schedules and shows a VIP upgrade notice. scheduleNotice runs once until reset: it fetches a
 * config whose cycle value lists delays, and it posts timeoutTask on the main thread once for each
 * delay. Each time timeoutTask fires, it turns off the coupon fallback and calls loadNotice.
 * loadNotice requests the notice and shows a VipUpgradeDialog on success, cancelling any timer
 * posts still pending; on failure it shows coupons only while the fallback is still enabled. A
 * final runnable, posted at the last delay, clears the static requested flag so scheduling can run
 * again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class VipNoticeManager {
    private static final String VIP_NOTICE_URL = "https://m.sdk-api.example/openapiv2/boxVip-notice.html";
    /**
     * activityRef and requested are static, so they are shared by every instance, while handler,
     * timeoutTask and couponFallbackEnabled belong to each instance.
     */
    private static WeakReference<Activity> activityRef;
    private static boolean requested;
    /**
     * The main looper makes the timer callbacks, and through them the dialog, run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This stays true only until timeoutTask first runs, so timer-driven loads never fall back to
     * coupons.
     */
    public boolean couponFallbackEnabled = true;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            couponFallbackEnabled = false;
            loadNotice();
        }
    };

    public void loadNotice() {
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);

        ApiRequest.post()
                .setUrl(VipNoticeManager.VIP_NOTICE_URL)
                .addBodyParams(params)
                .executeAsyncTyped(VipNoticeResponse.class, new ResponseCallback<VipNoticeResponse>() {
                    @Override
                    public void onResult(Result<VipNoticeResponse> result) {
                        if (result.isSuccess()) {
                            // removeCallbacks drops every pending post of timeoutTask, so the
                            // later delays never fire. The separate reset runnable is not removed
                            // and still clears requested.
                            handler.removeCallbacks(timeoutTask);
                            // The weakly held activity is used while it is still alive. Otherwise
                            // the dialog goes to the SDK's current activity and the stale
                            // reference is cleared.
                            if (activityRef != null && AppCheck.isActivityAlive(activityRef.get())) {
                                new cn.m4399.operate.VipUpgradeDialog(activityRef.get(), result.getData(),
                                        couponFallbackEnabled).show();
                            } else {
                                new VipUpgradeDialog(SdkCore.getInstance().getActivity(), result.getData(),
                                        couponFallbackEnabled).show();
                                if (activityRef != null) activityRef.clear();
                            }
                        } else if (couponFallbackEnabled) {
                            cn.m4399.operate.coupon.VipCouponHelper.showCoupons();
                        }
                    }
                });
    }

    public void scheduleNotice(Activity activity) {
        // Because requested is static, a second call from any instance is ignored until the reset
        // runnable runs.
        if (requested) return;
        requested = true;
        activityRef = new WeakReference<>(activity);

        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("key", "sdk_pay_vip_notice");

        ApiRequest.post()
                .setUrl("https://m.sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.isSuccess()) {
                            // "cycle" is a comma separated list of delays in seconds
                            String[] cycles = result.getData().getData().optString("cycle").split(",");
                            // Each delay is measured from now, not from the previous one. For
                            // example, "5, 30,x" posts timeoutTask at 5 s and 30 s, skips "x", and
                            // posts the reset at 30 s. last holds the last parseable entry, not
                            // the largest, so "30,5" resets requested at 5 s while the 30 s post
                            // is still pending.
                            int last = 0;
                            for (String cycle : cycles) {
                                Integer delay = parseSeconds(cycle);
                                if (delay == null) continue;
                                handler.postDelayed(timeoutTask,
                                        delay * 1000L);
                                last = delay;
                            }
                            if (cycles.length > 0) {
                                // If no entry parses, last stays 0 and the reset runs with no
                                // delay.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requested = false;
                                    }
                                }, last * 1000L);
                            }
                        }
                    }
                });
    }

    /**
     * Surrounding spaces are trimmed first. Text that is not an integer gives null, which the
     * caller skips.
     */
    private static Integer parseSeconds(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses the notice payload. isSuccess requires code 200 and a non-empty result. parse reads
     * the text fields and the content array, and reads the button fields only when a button object
     * is present, leaving them null otherwise.
     */
    static class VipNoticeResponse implements ResponseParser {
        String title;
        String tips;
        JSONArray content;
        String buttonName;
        String buttonUrl;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JsonChecker()
                    .requireEqual(200, "code")
                    .requireNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            tips = json.optString("tips");
            content = json.optJSONArray("content");
            JSONObject button = json.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
                buttonUrl = button.optString("url");
            }
        }
    }
}
