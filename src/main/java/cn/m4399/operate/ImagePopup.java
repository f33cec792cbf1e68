package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anti-addiction bubble (pop_config type 2, also each countdown moment): a text with a forum link,
 * one action button and a close button that counts down.
 */
public class ImagePopup {
    public String id;
    public String content;
    public ForumLink link = new ForumLink();
    public PopupConfig3 button = new PopupConfig3();
    public String negativeText;
    public int countdownSeconds;

    void parse(JSONObject json) {
        id = json.optString("id");
        content = json.optString("content");
        link.parseJson(json.optJSONObject("link"));
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null && buttons.length() > 0) {
            button.parseJson(buttons.optJSONObject(0));
        }
        JSONObject closeButton = json.optJSONObject("close_button");
        if (closeButton != null) {
            negativeText = closeButton.optString("name");
            countdownSeconds = closeButton.optInt("countdown");
        }
    }
}
