/*
 * Holds the text size, text color and top margin for a single view, filled from key/value pairs
 * passed to setAttribute.
 */
package cn.m4399.operate;

import android.graphics.Color;

import androidx.annotation.NonNull;

final class TextStyle extends ResourceHelper {

    final int marginTop;
    int textSize;
    int textColor;

    TextStyle() {
        // Example: a screenHeight of 1920 shifted right by two gives 480.
        marginTop = screenHeight >> 2;
    }

    @Override
    void setAttribute(String key, String value, int resId) {
        if ("textSize".equals(key)) {
            // 20 and Color.BLACK are passed as fallbacks; any other key leaves both values
            // unchanged.
            textSize = resolveSp(value, 20);
        } else if ("textColor".equals(key)) {
            textColor = resolveColor(value, Color.BLACK);
        }
    }

    @Override
    public boolean hasAttribute(int resId) {
        // Matches only the single view id looked up by that resource name.
        return ResFinder.getId("ct_account_insensitive_phone") == resId;
    }

    @Override
    @NonNull
    public String toString() {
        return "TextStyle{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }
}
