/*
 * Turns one JSON object describing an authentication popup page into public fields that other code
 * reads directly. parse first copies the scalar values, with defaults for missing keys. It then
 * creates each nested config object every time and fills it only when the matching sub-object
 * exists, so after parse the nested fields are never null. isSuccess decides whether a response
 * can be parsed by building a JsonChecker that requires a code of 200 and a non-empty result.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthPageConfig2 implements ResponseParser {

    public boolean onlyFirst;
    public String funcName;

    public String childFunc;

    public String id;

    // 标题
    public String title;

    public String content;

    public int type;

    public ForumLink autLink;

    public int sort;

    public PopupConfig3 buttons;

    public String tips;

    // 切换账号按钮
    public ShowableButtonConfig switchAccountButton;

    // 支付切换账号按钮
    public ShowableButtonConfig paySwitchAccountButton;

    public PopupConfig3 closeButton;

    // 错误显示信息
    public int errTipsIcon;
    public String errTips;

    public ForumLink link;
    // 法律条文
    public LawContent lawContent;

    /**
     * Both input limits stay 0 when their keys are missing from the JSON.
     */
    public int inputNameLimit;
    public int inputIdcardLimit;
    public String inputNamePlaceholder;
    public String inputIdcardPlaceholder;

    public String labelName;
    public String nameExample;
    public String labelIdcard;
    public String idcardExample;

    // 透明度
    public float transparency = 0.6f;

    @Override
    public void parse(JSONObject json) {
        // The flag is true only when only_first is exactly the integer 1; a missing key or any
        // other number gives false.
        onlyFirst = json.optInt("only_first") == 1;
        // optString without a fallback returns an empty string for a missing key, so these strings
        // are never null after parse.
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcName = json.optString("funcname");
        content = json.optString("content");
        tips = json.optString("tips", "");
        inputIdcardPlaceholder = json.optString("input_idcard_placeholder", "");
        inputNamePlaceholder = json.optString("input_name_placeholder", "");
        labelName = json.optString("label_name", "");
        labelIdcard = json.optString("label_idcard", "");
        nameExample = json.optString("name_example", "");
        idcardExample = json.optString("idcard_example", "");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        inputNameLimit = json.optInt("input_name_limit", 0);
        inputIdcardLimit = json.optInt("input_idcard_limit", 0);
        errTips = json.optString("err_tips", "");
        // Transparency is read as text, so an absent or empty value keeps the 0.6 default. Text
        // such as "0.8" sets 0.8, and non-numeric text makes Float.parseFloat throw
        // NumberFormatException out of parse.
        String tmp = json.optString("transparency");
        if (!TextUtils.isEmpty(tmp)) {
            transparency = Float.parseFloat(tmp);
        }

        // The link is created before the key is checked, so a missing "link" leaves an unfilled
        // ForumLink rather than null.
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

        closeButton = new PopupConfig3();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.parseJson(closeButtonJson);
        }

        buttons = new PopupConfig3();
        // Only the first element of the buttons array is parsed; any further entries are ignored.
        JSONArray buttonArrayJsonArray = json.optJSONArray("buttons");
        if (buttonArrayJsonArray != null) {
            buttons.parseJson(buttonArrayJsonArray.optJSONObject(0));
        }

        switchAccountButton = new ShowableButtonConfig();
        JSONObject switchAccountButtonJson = json.optJSONObject("switch_account_button");
        if (switchAccountButtonJson != null) {
            switchAccountButton.parseJson(switchAccountButtonJson);
        }

        paySwitchAccountButton = new ShowableButtonConfig();
        JSONObject paySwitchAccountButtonJson = json.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountButtonJson != null) {
            paySwitchAccountButton.parseJson(paySwitchAccountButtonJson);
        }


        // LawContent.fromJson is private but still callable here, because Java lets an enclosing
        // class reach the private members of its nested class.
        lawContent = new LawContent();
        JSONObject lawContentJson = json.optJSONObject("law_content");
        if (lawContentJson != null) {
            lawContent.fromJson(lawContentJson);
        }
    }

    @Override
    public boolean isSuccess(int i, JSONObject jsonObject) {
        // The int argument is not used; only the JSON body decides success.
        return new JsonChecker().requireEqual(200, "code").requireNonEmpty("result").check(jsonObject);
    }


    /**
     * Holds legal text: a title, content and a link with its label. On a null object the fields
     * stay null; otherwise each missing key becomes an empty string.
     */
    public static class LawContent {

        public String content;

        public String title;

        public String url;

        public String linkText;

        private void fromJson(JSONObject json) {
            if (json == null) return;

            this.content = json.optString("content", "");
            this.title = json.optString("title", "");
            this.url = json.optString("url", "");
            this.linkText = json.optString("link_txt", "");
        }
    }

    /**
     * Adds a show flag to the popup button config. A null object returns before the superclass
     * parse runs, so show stays false; a missing "show" key also gives false.
     */
    public static class ShowableButtonConfig extends PopupConfig3 {

        public boolean show;

        @Override
        public void parseJson(JSONObject json) {
            if (json == null) return;
            super.parseJson(json);
            show = json.optBoolean("show");
        }
    }
}
