/*
 * Parses one popup from an API payload. A response counts as successful only when code is 200 and
 * result is non-empty.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 弹窗信息
 */
public class PopupInfo implements ResponseParser {

    public String popupId;
    public int last;
    public String content;
    /**
     * Stays at 0.6 when transparency is missing or empty. A non-numeric string makes parseFloat
     * throw NumberFormatException from parse.
     */
    public float transparency = 0.6f;

    @Override
    public boolean isSuccess(int status, JSONObject payload) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(payload);
    }

    @Override
    public void parse(JSONObject payload) {
        content = payload.optString("content");
        popupId = payload.optString("popup_id", "");
        last = payload.optInt("last");
        String trans = payload.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            transparency = Float.parseFloat(trans);
        }
    }
}
