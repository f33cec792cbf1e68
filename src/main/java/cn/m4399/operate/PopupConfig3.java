/*
 * Holds a popup's name, function and id read from JSON; a null object leaves the fields as they
 * were, and missing keys give empty strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class PopupConfig3 {
    public String popupName;
    public String popupFunc;
    public String popupId;

    void parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        popupName = jsonObject.optString("name");
        popupFunc = jsonObject.optString("func");
        popupId = jsonObject.optString("popup_id", "");
    }
}
