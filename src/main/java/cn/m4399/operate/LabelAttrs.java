/*
 * Holds margins, text, text size and colour parsed from key/value attribute pairs for the view
 * found by the id name "ct_account_login_text". Keys it does not know are ignored. Each resolve
 * call gets a fallback: 10 for the margins, 16 for the size, white for the colour and a string
 * resource for the text.
 */
package cn.m4399.operate;

import android.graphics.Color;

import androidx.annotation.NonNull;

/**
 * Defines text view attributes.
 */
final class LabelAttrs extends ResourceHelper {
    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    @Override
    void setAttribute(String key, String value, int len) {
        if ("layout_marginLeft".equals(key)) {
            marginLeft = resolveDip(value, 10);
        } else if ("layout_marginRight".equals(key)) {
            marginRight = resolveDip(value, 10);
        } else if ("text".equals(key)) {
            text = resolveText(value,
                    ResUtils.getStringId("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(key)) {
            textSize = resolveSp(value, 16);
        } else if ("textColor".equals(key)) {
            textColor = resolveColor(value, Color.WHITE);
        }
    }

    /**
     * Looks up the view id by name on each call and compares it with the given id.
     */
    @Override
    public boolean hasAttribute(int id) {
        return ResUtils.getViewId("ct_account_login_text") == id;
    }

    @NonNull
    @Override
    public String toString() {
        return "LabelAttrs{" +
                "marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                '}';
    }
}
