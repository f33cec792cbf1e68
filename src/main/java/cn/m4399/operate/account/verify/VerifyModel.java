/*
 * Holds one verification step parsed from a server JSON object: the hint message, url, ab_id,
 * optional config content with its first button, and a view type. parse maps the server's numeric
 * type onto the TYPE_ constants and uses the url to split type 0 between click and slide.
 */
package cn.m4399.operate.account.verify;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {

    static public final int TYPE_TEXT = 1;
    static public final int TYPE_SLIDE = 2;
    static public final int TYPE_CLICK = 3; // ie: 点选验证码
    static public final int TYPE_OTHER_4 = 4;
    static public final int TYPE_LINK = 5;

    // This is a hint message.
    protected String message;
    // Content from the "config" object.
    protected String content;
    // The server api you request.
    protected String url;
    // The "ab_id" value sent by the server.
    protected String abId;
    // The type of verify view you'll use.
    protected int type;
    protected String buttonName;
    protected String buttonFunc;

    /**
     * optString yields "" for a missing key, so url always holds a string for the contains check
     * below.
     */
    public void parse(JSONObject o, String message) {
        this.message = message;
        url = o.optString("url");
        abId = o.optString("ab_id");
        JSONObject config = o.optJSONObject("config");

        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            // Only the first button's name and func are kept; buttons with no entries leave both
            // fields unset.
            if (buttons != null && buttons.length() > 0) {
                buttonName = buttons.optJSONObject(0).optString("name");
                buttonFunc = buttons.optJSONObject(0).optString("func");
            }
        }

        // A missing "type" reads as 0. 0 becomes CLICK if the url contains "click-get.html" and
        // SLIDE otherwise. 2 becomes TYPE_OTHER_4 and 3 becomes LINK. 1 and any other value become
        // TEXT.
        switch (o.optInt("type")) {
            case 0:
                if (url.contains("click-get.html")) type = TYPE_CLICK;
                else type = TYPE_SLIDE;
                break;
            case 1:
            default:
                type = TYPE_TEXT;
                break;
            case 2:
                type = TYPE_OTHER_4;
                break;
            case 3:
                type = TYPE_LINK;
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out content and the button fields.
        return "VerifyModel{"
            + "type=" + type
            + ", api='" + url + '\''
            + ", abId='" + abId + '\''
            + ", message='" + message + '\''
            + '}';
    }
}
