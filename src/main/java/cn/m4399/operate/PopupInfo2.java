/*
 * Holds a popup's text, one link and up to two buttons, all read from JSON. Every parse method
 * returns early on null, which leaves the values it already had. The nested objects are created up
 * front, so callers never see them null.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

class PopupInfo2 {
    String content;
    LinkInfo link = new LinkInfo();
    String tips;
    ButtonInfo firstButton = new ButtonInfo();
    ButtonInfo secondButton = new ButtonInfo();

    void parse(JSONObject data) {
        if (data == null) {
            return;
        }
        content = data.optString("content");
        tips = data.optString("tips");

        link.parse(data.optJSONObject("link"));

        // Only the first two entries are used and extra ones are ignored. A missing entry leaves
        // that button with null fields.
        final JSONArray buttons = data.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                firstButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondButton.parse(buttons.optJSONObject(1));
            }
        }
    }

    static class LinkInfo {
        String url;
        String name;
        int forumsId;
        int tid;

        void parse(JSONObject data) {
            if (data == null) {
                return;
            }
            url = data.optString("url");
            name = data.optString("name", "");
            // A missing forums_id becomes 0 through optInt, just as tid does with its explicit
            // default.
            forumsId = data.optInt("forums_id");
            tid = data.optInt("tid", 0);
        }
    }

    static class ButtonInfo {
        String name;
        String func;
        String popupId;

        void parse(JSONObject data) {
            if (data == null) {
                return;
            }

            name = data.optString("name");
            func = data.optString("func");
            popupId = data.optString("popup_id", "");
        }
    }
}
