/*
 * Holds settings read from a JSON response: limit amounts, tip text, a detail link, a forum id and
 * up to two button labels from the nested "data" object, plus before-start countdown fields and an
 * overlay transparency from the top level. parse fills the fields of an existing instance in
 * place. toString reports only the fields taken from the nested object.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AddictionModel {
    public String beforeStartTitle;
    public String beforeStartCountdownFormat;
    public String beforeStartFormat;
    public long beforeStart;
    public String beforeStartCountdownTitle;
    public long beforeStartCountdown;
    public String beforeStartText;

    public boolean showDetail;
    public String tips;
    public String detailUrl;

    public int forumsId;
    public String button1Content;
    public int buttonNum;
    public String button2Content;

    /**
     * Default kept when the response has no non-empty "transparency" string; parse overwrites it
     * otherwise.
     */
    public float transparency = 0.6f;

    private String oneLimitMoney;
    private String monthLimitMoney;

    void parse(JSONObject data) {
        JSONObject timeInfo = data.optJSONObject("data");
        // Returns before reading anything, so even the top-level before_start fields and
        // transparency keep their prior values when "data" is absent.
        if (timeInfo == null) {
            return;
        }

        oneLimitMoney = timeInfo.optString("one_limit_money");
        monthLimitMoney = timeInfo.optString("month_limit_money");
        tips = timeInfo.optString("tips");
        // Only the value 1 turns the detail on; any other number, such as 2, gives false.
        showDetail = timeInfo.optInt("is_show_detail") == 1; // default 0
        detailUrl = timeInfo.optString("detail_url");

        buttonNum = timeInfo.optInt("button_num");
        forumsId = timeInfo.optInt("forums_id");
        button1Content = timeInfo.optString("button1_content");
        // The second label is read only when button_num is exactly 2; for 0, 1 or 3 it becomes an
        // empty string even if the JSON holds one.
        button2Content = buttonNum == 2 ? timeInfo.optString("button2_content") : "";

        // These keys come from the outer object, not from "data"; optLong yields 0 when a key is
        // missing.
        beforeStart = data.optLong("before_start");
        beforeStartFormat = data.optString("before_start_format");
        beforeStartTitle = data.optString("before_start_title");
        beforeStartCountdownTitle = data.optString("before_start_countdown_title");
        beforeStartCountdownFormat = data.optString("before_start_countdown_format");
        beforeStartCountdown = data.optLong("before_start_countdown");
        beforeStartText = data.optString("before_start_text");

        // transparency
        String transparencyText = data.optString("transparency");
        if (!TextUtils.isEmpty(transparencyText)) {
            // "0.8" sets 0.8; a non-numeric string such as "abc" makes Float.parseFloat throw
            // NumberFormatException out of parse, after every other field is already set.
            transparency = Float.parseFloat(transparencyText);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "AddictionModel{oneLimitMoney='" + oneLimitMoney + '\''
                + ", monthLimitMoney='" + monthLimitMoney + '\'' + ", tip='"
                + tips + '\'' + ", isShowDetail=" + showDetail + ", detailUrl='"
                + detailUrl + '\'' + ", buttonNum=" + buttonNum + ", forumsId="
                + forumsId + ", button1='" + button1Content + '\'' + ", button2='"
                + button2Content + '\'' + '}';
    }
}
