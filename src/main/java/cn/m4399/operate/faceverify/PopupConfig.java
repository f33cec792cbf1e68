/*
 * Describes a popup as a show-once flag, texts, an icon type, a forum link and four buttons. It is
 * filled either from a server JSON object by parse or, for a local popup, by the two-argument
 * constructor. Nested objects are handled by the parse methods of their own types, which ignore
 * absent objects, so those members keep their previous values. iconType starts at 4 and is
 * replaced only by a recognised icon name.
 */
package cn.m4399.operate.faceverify;

import android.text.TextUtils;

import cn.m4399.operate.ResourceIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupConfig {
    public boolean onlyFirst;
    public String title;
    public String content;
    public int iconType = 4;
    public Link link = new Link();
    public PopupButton closeButton = new PopupButton();
    public PopupButton changeAccountButton = new PopupButton();
    public PopupButton firstButton = new PopupButton();
    public PopupButton secondButton = new PopupButton();

    public PopupConfig() {
    }

    /**
     * With the maintain status code, the first button gets the quit-game text and func
     * "exit_game". Any other code gets the success-action text and "fv_exit_popup". Content and
     * the other buttons stay at their defaults.
     */
    public PopupConfig(int iconType, String title) {
        this.iconType = iconType;
        this.title = title;
        firstButton.name = ResourceIds.getString(ResourceIds.getStringRes(iconType
                == FaceVerify.Status.maintain.getCode() ? "m4399_ope_quit_game"
                : "m4399_ope_fv_status_success_action"));
        firstButton.func = iconType == FaceVerify.Status.maintain.getCode() ? "exit_game"
                : "fv_exit_popup";
    }

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        // Only the value 1 sets the flag. A missing key or any other number gives false.
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        JSONObject js = json.optJSONObject("btn_change_account");
        changeAccountButton.parse(js);
        js = json.optJSONObject("link");
        link.parse(js);
        js = json.optJSONObject("close_button");
        closeButton.parse(js);

        // Entries after index 1 are ignored. A one-element array leaves secondButton as it was.
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                firstButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondButton.parse(buttons.optJSONObject(1));
            }
        }

        // The icon is read last, so returning early for a missing icon skips none of the other
        // fields.
        String icon = json.optString("icon");
        if (TextUtils.isEmpty(icon)) {
            return;
        }
        // Unknown icon names keep the current icon type
        switch (icon) {
            case "face_detect_success":
                iconType = FaceVerify.Status.success.getCode();
                break;
            case "face_detect_fail":
                iconType = FaceVerify.Status.fail.getCode();
                break;
            case "face_detect":
                iconType = FaceVerify.Status.limit.getCode();
                break;
            case "face_detect_maintain":
                iconType = FaceVerify.Status.maintain.getCode();
                break;
        }
    }

    /**
     * Holds the popup's link. Its parse is private and is reached only through PopupConfig.parse.
     */
    public static class Link {
        public String url;
        public int forumsId;
        public String name;
        public int tid;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            url = json.optString("url");
            name = json.optString("name");
            forumsId = json.optInt("forums_id");
            // tid, like forums_id, reads as 0 when the key is absent.
            tid = json.optInt("tid", 0);
        }
    }
}
