/*
 * Parses the authentication response into dialog settings. isSuccess gates the response. parse
 * then maps the numeric status, reads the optional config object into text fields and buttons, and
 * derives mode, which DialogFactory uses to pick a dialog class. parseButton and
 * parseComplexButton build the button objects that parse stores, and a complex button can also
 * carry up to two Link targets. When the config object is missing, only status and mode are set
 * and every text and button field stays null.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements ResponseParser {
    static final int MODE_AUDITING = 1;
    static final int MODE_UNARY = 2;
    static final int MODE_AND = 3;
    static final int MODE_OR = 4;
    static final int MODE_LINK = 4;
    int status;
    // dialog mode
    int mode;
    String title;
    String content;
    // html
    String tips;

    ComplexButton mainButton;
    ComplexButton otherLink;
    Button2 closeButton;
    Button2 skipButton;

    /**
     * Maps the server status: 1 becomes 50 and 2 becomes 54, the codes the dialogs end on. Any
     * other value, including a missing status read as 0, becomes 51.
     */
    private int mapStatusCode(int code) {
        if (code == 1) {
            return 50;
        }
        if (code == 2) {
            return 54;
        }
        return 51;
    }

    Button2 parseButton(JSONObject json) {
        // A missing JSON object gives no button, so hasSkipButton and the close button's
        // visibility depend on whether the key was present.
        if (json == null) {
            return null;
        }
        Button2 btn = new Button2();
        btn.name = json.optString("name");
        btn.func = json.optString("func");
        return btn;
    }

    boolean hasSkipButton() {
        return skipButton != null;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Passes only when the HTTP code is 200 and the JsonChecker conditions on the code and
        // result fields hold.
        return httpCode == 200 && new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        status = mapStatusCode(json.optInt("status"));
        // Default that stays when the config object is absent.
        mode = MODE_LINK;

        JSONObject data = json.optJSONObject("config");
        if (data != null) {
            title = data.optString("title");
            content = data.optString("content");
            tips = data.optString("tips");
            skipButton = parseButton(data.optJSONObject("btn_skip"));
            otherLink = parseComplexButton(data.optJSONObject("other_link"));
            closeButton = parseButton(data.optJSONObject("btn_x"));
            JSONArray btns = data.optJSONArray("buttons");
            if (btns != null) {
                // Only the first entry of buttons becomes the main button; later entries are
                // ignored.
                mainButton = parseComplexButton(btns.optJSONObject(0));
            }

            // mode judgment
            mode = MODE_UNARY;

            // Later checks overwrite earlier ones. With status 54 and a close main button the mode
            // becomes MODE_AUDITING, but a second link on the main button forces MODE_AND, and any
            // other_link forces MODE_OR last. Example: status 50, a main button with two url
            // entries and no other_link gives MODE_AND. A main button with func close cannot reach
            // MODE_AND, because close buttons never get links.
            if (mainButton != null) {
                if (status == 54) {
                    mode = mainButton.isClose() ? MODE_AUDITING : MODE_LINK;
                }
                mode = mainButton.hasSecondLink() ? MODE_AND : mode;
            }
            // otherLink?
            if (otherLink != null) {
                mode = MODE_OR;
            }
        }
    }

    ComplexButton parseComplexButton(JSONObject json) {
        if (json == null) {
            return null;
        }
        ComplexButton btn = new ComplexButton();
        btn.name = json.optString("name");
        btn.func = json.optString("func");

        // A close button skips the url array, so its links stay null and both hasAction and
        // hasSecondLink return false.
        if (!"close".equals(btn.func)) {
            // url links
            JSONArray urls = json.optJSONArray("url");
            if (urls != null) {
                int len = urls.length();
                if (len > 0) {
                    JSONObject u1 = urls.optJSONObject(0);
                    // Only the first two url entries are read; any further entries are ignored.
                    btn.firstLink = new Link(u1.optString("type"), u1.optString("value"));
                }
                if (len > 1) {
                    JSONObject u2 = urls.optJSONObject(1);
                    btn.secondLink = new Link(u2.optString("type"), u2.optString("value"));
                }
            }
        }
        return btn;
    }

    /**
     * A button of the config, with name and function.
     */
    static class Button2 {
        String name;
        String func;
    }

    /**
     * A button with name, func, firstLink, secondLink and type.
     */
    static class ComplexButton extends Button2 {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean hasAction() {
            return firstLink != null;
        }

        @Override
        public @NonNull String toString() {
            return "BtnComplex{" +
                    "name='" + name + "'" +
                    ", func='" + func + "'" +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + "'" +
                    '}';
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }
    }

    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
