/*
 * A reduced popup with only a close button and a first button. Unlike PopupConfig.parse, this
 * parse needs a non-null object. Each call replaces both buttons with fresh PopupButton instances,
 * so they are non-null afterwards even when "close_btn" or "buttons" is missing.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimplePopupConfig {
    public boolean onlyFirst;
    public String title;
    public String content;
    public PopupButton closeButton;
    public PopupButton firstButton;

    public void parse(JSONObject json) {
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        closeButton = new PopupButton();
        JSONObject js = json.optJSONObject("close_btn");
        if (js != null) {
            closeButton.parse(js);
        }
        JSONArray buttons = json.optJSONArray("buttons");
        firstButton = new PopupButton();
        if (buttons != null && buttons.length() > 0) {
            firstButton.parse(buttons.optJSONObject(0));
        }
    }
}
