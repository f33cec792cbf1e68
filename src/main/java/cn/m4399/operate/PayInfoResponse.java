/*
 * Parses the pay-info reply into four parts: status, config, payInfo and retain. isSuccess checks
 * only that the code is 200. parse reads each nested object if it is present, so a missing status
 * config or config leaves "", a missing pay_info leaves payInfo untouched, and a missing retain
 * leaves retain null. Because status, config and payInfo are created with the response, readers
 * can reach them without a null check.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.recharge.paystatus.PayStatusData;

/**
 * The pay-info answer: the receiver coupon page, the VIP level and benefit line, and the retain
 * prompt shown when the user leaves the pay screen.
 */
public class PayInfoResponse implements ResponseParser {
    public PayStatus status = new PayStatus();
    public PayConfig config = new PayConfig();
    public PayInfo payInfo = new PayInfo();
    /**
     * Null when the server sends no retain prompt.
     */
    public Retain retain;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return body.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject status = json.optJSONObject("status");
        JSONObject statusConfig = status == null ? null : status.optJSONObject("config");
        // A missing status or status config gives an empty pay url instead of null.
        this.status.config.payUrl = statusConfig == null ? "" : statusConfig.optString("pay_url");
        JSONObject config = json.optJSONObject("config");
        this.config.level = config == null ? "" : config.optString("level");
        JSONObject info = json.optJSONObject("pay_info");
        // Without pay_info, payInfo keeps its field defaults: null strings, false flags, an empty
        // levels object and keys array, and a multiplier of 0, since the default of 1 is applied
        // only inside parse.
        if (info != null) {
            payInfo.parse(info);
        }
        JSONObject retain = json.optJSONObject("retain");
        if (retain != null) {
            this.retain = new Retain();
            this.retain.parse(retain);
        }
    }

    public static class PayStatus {
        public final StatusConfig config = new StatusConfig();
    }

    public static class StatusConfig {
        public String payUrl = "";
    }

    public static class PayConfig {
        public String level = "";
    }

    /**
     * The receiver coupon and the VIP benefit line of the pay screen.
     */
    public static class PayInfo {
        public String receiverName;
        public String channelId;
        public boolean visible;
        public String currentLevel;
        public String zeroText;
        public String maxText;
        public JSONObject levels = new JSONObject();
        public int multiplier;
        public int offset;
        public JSONArray keys = new JSONArray();
        public String format;
        public String levelName;
        public boolean upgraded;

        void parse(JSONObject json) {
            receiverName = json.optString("receiver_name");
            channelId = json.optString("channel_id");
            // Only the value 1 counts as visible, so 0, 2 or a missing key all give false.
            visible = json.optInt("visible") == 1;
            currentLevel = json.optString("current_level");
            zeroText = json.optString("zero_text");
            maxText = json.optString("max_text");
            JSONObject levels = json.optJSONObject("levels");
            // A missing levels object keeps the existing one, so levels is never null.
            if (levels != null) {
                this.levels = levels;
            }
            // A missing or non-numeric multiplier gives 1, and a missing offset gives 0.
            multiplier = json.optInt("multiplier", 1);
            offset = json.optInt("offset");
            JSONArray keys = json.optJSONArray("keys");
            // As with levels, keys stays a non-null array when the reply has none.
            if (keys != null) {
                this.keys = keys;
            }
            format = json.optString("format");
            levelName = json.optString("level_name");
            upgraded = json.optInt("upgraded") == 1;
        }
    }

    public static class Retain {
        public boolean disabled;
        public String title;
        public String content;
        public String negativeText;
        public String positiveText;
        public String knowText;
        public String knowUrl;
        /**
         * Null when there is no VIP card to show.
         */
        public PayStatusData.VipInfo vipCard;

        void parse(JSONObject json) {
            // Only the value 1 disables the retain prompt, and any other value or a missing key
            // leaves it enabled.
            disabled = json.optInt("disabled") == 1;
            title = json.optString("title");
            content = json.optString("content");
            negativeText = json.optString("negative_text");
            positiveText = json.optString("positive_text");
            knowText = json.optString("know_text");
            knowUrl = json.optString("know_url");
            JSONObject vip = json.optJSONObject("vip_card");
            // vipCard is set only when vip_card is an object, so a Retain without one keeps it
            // null.
            if (vip != null) {
                vipCard = new PayStatusData.VipInfo();
                vipCard.parse(vip);
            }
        }
    }
}
