/*
 * Parses a JSON "buttons" array into button configs and exposes the first two; each getter returns
 * null for a missing slot, and the text getters also return null for an empty popupName and
 * otherwise render it from HTML.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ButtonPair {
    private PopupConfig3[] buttons;

    public PopupConfig3 getFirstButton() {
        return buttons != null && buttons.length > 0 ? buttons[0] : null;
    }

    @SuppressWarnings("SpellCheckingInspection")
    void parseButtons(JSONObject jb) {
        JSONArray jbuttons = jb.optJSONArray("buttons");
        if (jbuttons != null) {
            // A missing array leaves earlier buttons untouched, while an empty one replaces them
            // with a zero-length array, so every getter then returns null.
            buttons = new PopupConfig3[jbuttons.length()];
            for (int i = 0; i < buttons.length; ++i) {
                buttons[i] = new PopupConfig3();
                buttons[i].parseJson(jbuttons.optJSONObject(i));
            }
        }
    }

    public PopupConfig3 getSecondButton() {
        return buttons != null && buttons.length > 1 ? buttons[1] : null;
    }

    public CharSequence getFirstButtonText() {
        if (buttons != null && buttons.length > 0 && !TextUtils.isEmpty(buttons[0].popupName)) {
            return Html.fromHtml(buttons[0].popupName);
        }
        return null;
    }

    public CharSequence getSecondButtonText() {
        if (buttons != null && buttons.length > 1 && !TextUtils.isEmpty(buttons[1].popupName)) {
            return Html.fromHtml(buttons[1].popupName);
        }
        return null;
    }
}
