/*
 * Fetches payment tips for the current recharge order and keeps the last successful result for
 * later reads. fetchTips clears the old tips, posts the order's channel and a clamped status, and
 * stores the parsed model on success. getDetail and getTipsText format what was stored, and clear
 * drops it.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

public class PayTipsManager {
    private static final String payTipsUrl = "https://m.api.example/openapiv2/pay-tips.html";

    private PayTipsModel tips;

    public void fetchTips(ResponseCallback<PayTipsModel> callback) {
        // Cleared first, so both getters return null until a successful response arrives, and they
        // stay null if the request fails.
        tips = null;
        RechargeManager manager = RechargeManager.getInstance();
        int status = manager.getPayResult().statusIndex;
        // Statuses from 4 to 10 are all sent as 3; for example, 7 becomes "3". Values of 3 or
        // less, and 11 or more, pass through unchanged.
        if ((status > 3 && status < 11)) {
            status = 3;
        }
        ApiRequest.post()
                .setUrl(payTipsUrl)
                .addBodyParam("channel_id", manager.getOrder().getChannelId())
                .addBodyParam("status", String.valueOf(status))
                .executeAsyncTyped(PayTipsModel.class,
                        new ResponseCallback<PayTipsModel>() {
                            @Override
                            public void onResult(Result<PayTipsModel> response) {
                                if (response.isSuccess()) {
                                    tips = response.getData();
                                    // On success the stored model is passed on in a new SUCCESS
                                    // result, while failures are forwarded unchanged.
                                    callback.onResult(new Result<>(Result.SUCCESS, tips));
                                } else {
                                    callback.onResult(response);
                                }
                            }
                        });
    }

    public String getDetail() {
        if (tips != null && !TextUtils.isEmpty(tips.detail)) {
            return tips.detail;
        }
        return null;
    }

    /**
     * A single tip is returned as is. Several tips are numbered and joined with <br>, so ["a","b"]
     * gives "1、a<br>2、b". An empty array gives "", and missing tips give null.
     */
    public String getTipsText() {
        if (tips != null && tips.tips != null) {
            StringBuilder sb = new StringBuilder();
            JSONArray array = tips.tips;
            int size = array.length();
            if (size == 1) {
                return array.optString(0);
            }
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    sb.append("<br>");
                }
                sb.append(i + 1).append("、").append(array.optString(i));
            }
            return sb.toString();
        }
        return null;
    }

    public void clear() {
        tips = null;
    }

    public static class PayTipsModel implements ResponseParser {
        String detail;
        JSONArray tips;

        /**
         * A response counts as successful when its payload has a non-empty "result".
         */
        @Override
        public boolean isSuccess(int code, JSONObject payload) {
            return new JsonChecker()
                    .requireNonEmpty("result")
                    .check(payload);
        }

        @Override
        public void parse(JSONObject payload) {
            // optString gives "" for a missing detail, which getDetail treats the same as absent.
            detail = payload.optString("detail");
            tips = payload.optJSONArray("tips");
        }

        @NonNull
        @Override
        public String toString() {
            return "UiModel{" +
                    "detail='" + detail + '\'' +
                    ", tips=" + tips +
                    '}';
        }
    }
}
