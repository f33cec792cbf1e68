package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Game notice.
 */
public class NoticeInfo extends ButtonPair {
    /**
     * Whether the notice is only shown the first time
     */
    public boolean onlyFirst;
    /**
     * Whether the notice is mandatory
     */
    public boolean must;
    /**
     * Whether to log out
     */
    public boolean doLogout;
    /**
     * Notification content
     */
    public String content;
    /**
     * Tips text
     */
    public String tips;
    /**
     * Transparency of notice mask
     */
    public float transparency = 0.6f;
    /**
     * Close button configuration
     */
    public PopupConfig3 closeButton;
    /**
     * Notice ID
     */
    public String id;
    /**
     * Forum link
     */
    public ForumLink link;
    /**
     * The start time.
     */
    public long beforeStart;
    /**
     * The format of the start time.
     */
    public String beforeStartFormat;
    /**
     * The title shown before the start.
     */
    public String beforeStartTitle;
    /**
     * The title of the countdown before the start.
     */
    public String beforeStartCountdownTitle;
    /**
     * The format of the countdown before the start.
     */
    public String beforeStartCountdownFormat;
    /**
     * The countdown before the start.
     */
    public long beforeStartCountdown;
    /**
     * The text shown before the start.
     */
    public String beforeStartText;

    @Override
    void parseButtons(JSONObject json) {
        // Base button fields are parsed first, then the notice fields.
        super.parseButtons(json);

        // Each flag is true only for the number 1 or the string "1". A JSON true reads as 0 and
        // yields false.
        this.onlyFirst = json.optInt("only_first") == 1;
        this.doLogout = json.optInt("do_logout") == 1;
        this.must = json.optInt("must") == 1;
        this.content = json.optString("content");
        this.tips = json.optString("tips");
        this.id = json.optString("id");

        JSONObject link = json.optJSONObject("link");
        // Without a link object, the field keeps its previous value.
        if (link != null) {
            this.link = new ForumLink();
            this.link.parseJson(link);
        }
        this.beforeStart = json.optLong("before_start");
        this.beforeStartFormat = json.optString("before_start_format");
        this.beforeStartTitle = json.optString("before_start_title");
        this.beforeStartCountdownTitle = json.optString("before_start_countdown_title");
        this.beforeStartCountdownFormat = json.optString("before_start_countdown_format");
        this.beforeStartCountdown = json.optLong("before_start_countdown");
        this.beforeStartText = json.optString("before_start_text");

        // An empty or missing value keeps the 0.6 default. A non-numeric string throws
        // NumberFormatException after the earlier fields are already set.
        String transparency = json.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }

        // This block must stay last. When the close button is absent or show is false, the early
        // return skips everything after it, and closeButton is left as it was.
        JSONObject closeButton = json.optJSONObject("close_button");
        boolean show = closeButton != null && closeButton.optBoolean("show");
        if (!show) {
            return;
        }

        this.closeButton = new PopupConfig3();
        this.closeButton.parseJson(closeButton);
    }
}
