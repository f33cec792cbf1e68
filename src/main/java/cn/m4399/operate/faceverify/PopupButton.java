/*
 * Holds one popup button's name, func, popup_id and order_no, read from JSON by parse. A null
 * object leaves every field unchanged, so defaults set by callers survive.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONObject;

public class PopupButton {
    public String name;
    public String func;
    public String popupId;
    public String orderNo;

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        name = json.optString("name");
        func = json.optString("func");
        popupId = json.optString("popup_id", "");
        orderNo = json.optString("order_no", "");
    }
}
