/*
 * Holds game-box texts, download links and dialog settings read from one JSON object by parse.
 * Top-level keys give the download URL, logo and card, the nested "tips" and "mini_versions"
 * objects fill the message texts, and "download" and "upgrade" each become a DialogInfo. Missing
 * string keys come back from optString as empty strings, but when a nested object is absent its
 * fields keep their previous values, which are null on a fresh instance.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxConfig {
    DialogInfo downloadInfo;
    DialogInfo upgradeInfo;
    String downloadUrl;
    String defaultText;
    String welfareText;
    String chatText;
    String giftBagMsg;
    String raidersMsg;
    String emptyDescription;
    String couponTip;
    public String downMsgAsk;
    String quitTitle;
    String qa;
    public String loginText;
    public String switchText;
    String logo;
    String card;
    String forumMsg;
    String websiteMsg;

    /**
     * Dialog texts are the title, the tips and the names of the first two entries of "buttons"; a
     * null JSON or a missing array leaves the remaining fields null.
     */
    static class DialogInfo {
        String tips;
        String title;
        String leftButton;
        String rightButton;

        DialogInfo(JSONObject json) {
            if (json == null) return;

            this.title = json.optString("title");
            this.tips = json.optString("tips");
            JSONArray buttonArray = json.optJSONArray("buttons");
            if (buttonArray == null) return;
            JSONObject leftJson = buttonArray.optJSONObject(0);
            if (leftJson != null) {
                this.leftButton = leftJson.optString("name");
            }
            JSONObject rightJson = buttonArray.optJSONObject(1);
            if (rightJson != null) {
                this.rightButton = rightJson.optString("name");
            }
        }
    }

    void parse(JSONObject json) {
        downloadUrl = json.optString("apk_download_url");

        logo = json.optString("logo");
        card = json.optString("card");

        JSONObject tips = json.optJSONObject("tips");
        if (tips != null) {
            forumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            raidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downMsgAsk = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            qa = tips.optString("game_box_qa");
            loginText = tips.optString("game_box_login");
            switchText = tips.optString("game_box_switch");
        }

        JSONObject versions = json.optJSONObject("mini_versions");
        if (versions != null) {
            defaultText = versions.optString("default");
            welfareText = versions.optString("welfare");
            chatText = versions.optString("chat");
        }

        // A DialogInfo is built even when the key is absent, so downloadInfo and upgradeInfo are
        // non-null after parse and only their fields may be null.
        downloadInfo = new DialogInfo(json.optJSONObject("download"));
        upgradeInfo = new DialogInfo(json.optJSONObject("upgrade"));
    }

}
