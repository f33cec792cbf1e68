/*
 * Loads and caches the labels for the quick-login screen, then applies them to its views. load
 * stores the title resource and either answers at once from a cached QuickLoginLabels still inside
 * its expiry window, or posts the saved request pair plus the user state and caches the parsed
 * result when that succeeds. applyLabels, isAgreementChecked and getPrivacies read that cached
 * object, so they rely on a successful load having happened first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class QuickLoginHelper {
    private static final String ONE_KEY_URL =
            "https://m.sdk-host.example/openapiv2/oauth-oneKeyEnter.html";

    /**
     * Set by every load call, cached or not; 0 leaves the navigation title untouched.
     */
    private int titleResId;

    private QuickLoginLabels labels;

    public void applyLabels(Activity activity) {
        TextView leftBtn = activity.findViewById(
                ResourceIds.idOf("m4399_ope_extra_login_left"));
        TextView rightBtn = activity.findViewById(
                ResourceIds.idOf("m4399_ope_extra_login_right"));
        // Each button shows only when its name is non-empty, and the divider only when both show;
        // for example, a single button from the server hides the right button and the line.
        if (leftBtn != null && rightBtn != null) {
            QuickLoginLabels labels = this.labels;
            boolean leftActive = !TextUtils.isEmpty(labels.nameLeft);
            if (leftActive) leftBtn.setText(labels.nameLeft);
            leftBtn.setVisibility(leftActive ? View.VISIBLE : View.GONE);
            boolean rightActive = !TextUtils.isEmpty(labels.nameRight);
            if (rightActive) rightBtn.setText(labels.nameRight);
            rightBtn.setVisibility(rightActive ? View.VISIBLE : View.GONE);

            View line = activity.findViewById(ResourceIds.idOf("m4399_ope_id_line"));
            line.setVisibility((rightActive && leftActive) ? View.VISIBLE : View.GONE);
        }

        TextView titleView = activity.findViewById(ResourceIds.idOf("ct_account_nav_title"));
        if (titleView != null && titleResId != 0) titleView.setText(titleResId);
    }

    public void load(final ResponseCallback<QuickLoginLabels> callback,
                     int titleResId) {
        this.titleResId = titleResId;
        if (this.labels != null && this.labels.isValid()) {
            Logger.verbose("Use cached quick login labels: %s", labels);
            callback.onResult(new Result<>(Result.SUCCESS, labels));
            return;
        }

        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("top_bar", "1");
        // The caller's callback gets every result, success or failure; only a success replaces the
        // cache, so a failed request keeps whatever was cached before.
        ApiRequest.post().setUrl(ONE_KEY_URL).addBodyParams(params).executeAsyncTyped(
                QuickLoginLabels.class, new ResponseCallback<QuickLoginLabels>() {
                    @Override
                    public void onResult(Result<QuickLoginLabels> result) {
                        if (result.isSuccess()) labels = result.getData();
                        callback.onResult(result);
                    }
                }
        );
    }

    public boolean isAgreementChecked() {
        return this.labels.agreementChecked;
    }

    /**
     * The game's name from the launch config, shown in the privacy clauses.
     */
    public String getAppName() {
        return SdkCore.getInstance().getLaunchInfo().basic.gameName;
    }

    public @NonNull
    JSONArray getPrivacies() {
        JSONArray array = this.labels.privacies;
        // Never returns null: a response without "privacies" yields a new empty array.
        return array == null ? new JSONArray() : array;
    }

    /**
     * Parsed from the one-key response; expiredAt is stamped at parse time, so an object parsed at
     * t is reused by load until t + 180000 ms.
     */
    public static class QuickLoginLabels implements ResponseParser {
        // 3 minutes
        private static final long EXPIRED_DURATION = 180 * 1000L;
        public JSONArray privacies;
        public String nameLeft;
        public String urlLeft;
        public boolean agreementChecked;
        public String nameRight;
        public String urlRight;
        private long expiredAt;

        boolean isValid() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            return new JsonChecker()
                    .requireEqual(200, "code")
                    .requireNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Index 0 fills the left button and index 1 the right; a one-element array leaves the
            // right fields unset, which applyLabels then hides.
            JSONArray buttons = json.optJSONArray("buttons");
            if (buttons != null) {
                int length = buttons.length();
                if (length > 0) {
                    this.nameLeft = buttons.optJSONObject(0).optString("name");
                    this.urlLeft = buttons.optJSONObject(0).optString("url");
                }
                if (length > 1) {
                    this.nameRight = buttons.optJSONObject(1).optString("name");
                    this.urlRight = buttons.optJSONObject(1).optString("url");
                }
            }
            // Only the value 1 counts as checked; a missing key falls back to 0, meaning
            // unchecked.
            this.agreementChecked = (json.optInt("agreement_checked", 0) == 1);
            this.privacies = json.optJSONArray("privacies");

            expiredAt = System.currentTimeMillis() + EXPIRED_DURATION;
        }

        @NonNull
        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacies +
                    '}';
        }
    }
}
