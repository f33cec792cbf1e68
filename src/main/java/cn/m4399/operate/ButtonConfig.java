/*
 * Adds display and ordering fields to ButtonPair's parsing from the same JSON object; missing
 * strings become empty strings and missing numbers become 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ButtonConfig extends ButtonPair {
    public boolean onlyFirst;
    public String id;
    public String content;
    public String tips;
    public String title;
    public String funcName;
    public int sort;
    public int type;

    @Override void parseButtons(JSONObject object) {
        super.parseButtons(object);
        // only_first is true only when it reads as 1; any other value or a missing key gives
        // false.
        onlyFirst = object.optInt("only_first", 0) == 1;
        id = object.optString("id");
        content = object.optString("content");
        funcName = object.optString("funcname");
        tips = object.optString("tips");
        title = object.optString("title");
        sort = object.optInt("sort", 0);
        type = object.optInt("type", 0);
    }
}
