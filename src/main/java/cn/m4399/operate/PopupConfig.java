/*
 * Parses a popup definition from a JSON response. isSuccess accepts only code 200 with a non-empty
 * result. parse copies the scalar fields and then builds each nested part: two links, a close
 * button, the first action button, a switch-account button and the legal text. Every nested object
 * is created even when its key is absent, so after parse none of them is null and missing data
 * shows up as their default field values.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.faceverify.PopupButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupConfig implements ResponseParser {
    public boolean onlyFirst;
    public String id;
    public String title;
    public String childFunc;
    public String content;
    public String funcName;
    public String tipsText;
    public int sort;
    public int type;
    public int errTipsIcon;
    public String errTips;
    /**
     * The 0.6f default survives only when transparency is missing or empty in the JSON.
     */
    public float transparency = 0.6f;
    public ForumLink link;
    public ForumLink autLink;
    public PopupButton closeButton;
    public ButtonInfo buttons;
    public SwitchAccountButton switchAccountButton;
    public LawContent lawContent;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Only the integer 1 means true; an absent key reads as 0 and so gives false.
        onlyFirst = json.optInt("only_first") == 1;
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcName = json.optString("funcname");
        content = json.optString("content");
        tipsText = json.optString("tips", "");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        errTips = json.optString("err_tips", "");

        // The object is created before the key is looked up, so a missing link still leaves a
        // non-null ForumLink.
        link = new ForumLink();
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            link.parseJson(linkJson);
        }

        autLink = new ForumLink();
        JSONObject autLinkJson = json.optJSONObject("aut_link");
        if (autLinkJson != null) {
            autLink.parseJson(autLinkJson);
        }

        String transparencyStr = json.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            // For example, "0.8" becomes 0.8f. Non-numeric text throws NumberFormatException,
            // which escapes parse and leaves the later nested objects unset.
            transparency = Float.parseFloat(transparencyStr);
        }

        closeButton = new PopupButton();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.parse(closeButtonJson);
        }

        buttons = new ButtonInfo();
        JSONArray buttonsJson = json.optJSONArray("buttons");
        if (buttonsJson != null) {
            // Only the first array element is used. An empty array yields null here, which
            // parseJson ignores, leaving every ButtonInfo field null.
            buttons.parseJson(buttonsJson.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountButton();
        JSONObject switchJson = json.optJSONObject("switch_account_button");
        if (switchJson != null) {
            switchAccountButton.parse(switchJson);
        }

        lawContent = new LawContent();
        JSONObject lawJson = json.optJSONObject("law_content");
        if (lawJson != null) {
            lawContent.parseJson(lawJson);
        }
    }

    public static class ButtonInfo {
        public String name;
        public String func;
        public String popupId;
        public String url;

        void parseJson(JSONObject json) {
            if (json == null) return;
            name = json.optString("name");
            func = json.optString("func");
            popupId = json.optString("popup_id", "");
            url = json.optString("url", "");
        }
    }

    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        /**
         * This is private but still callable from the enclosing PopupConfig.parse, because nested
         * classes share private access with their outer class.
         */
        private void parseJson(JSONObject json) {
            if (json == null) return;
            content = json.optString("content", "");
            title = json.optString("title", "");
            url = json.optString("url", "");
            linkText = json.optString("link_txt", "");
        }
    }

    public static class SwitchAccountButton extends PopupButton {
        public boolean show;

        @Override
        public void parse(JSONObject json) {
            // The null check must come before super.parse. show stays false when the key is
            // absent.
            if (json == null) return;
            super.parse(json);
            show = json.optBoolean("show");
        }
    }
}
