/*
 * Fills a dialog description from a JSON object: title, content, an only_first flag that is true
 * only when its value is exactly 1, and up to two buttons parsed into the pre-built PopupButton
 * instances.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogModel {
    public String title;
    public String content;
    public boolean onlyFirst;

    public PopupButton firstButton = new PopupButton();
    public PopupButton secondButton = new PopupButton();

    public void parse(JSONObject model) {
        // A null object leaves every field at its previous value.
        if (model == null) {
            return;
        }

        onlyFirst = model.optInt("only_first") == 1;
        title = model.optString("title");
        content = model.optString("content");
        JSONArray buttons = model.optJSONArray("buttons");
        // Array entries after the second are ignored, and a missing array keeps both buttons as
        // they were.
        if (buttons != null) {
            if (buttons.length() > 0) {
                firstButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondButton.parse(buttons.optJSONObject(1));
            }
        }
    }
}
