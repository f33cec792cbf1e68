/*
 * Treats a response as successful when its JSON "code" is 200 or 201, whatever the HTTP status; a
 * missing code reads as 0 and fails.
 */
package cn.m4399.operate;

import org.json.JSONObject;

class CodeResponseParser implements ResponseParser {

    static final int CODE_CREATED = 201;

    public static boolean isCreatedCode(int code) {
        return code == CODE_CREATED;
    }

    @Override
    public boolean isSuccess(int e, JSONObject data) {
        int code = data.optInt("code");
        return code == 200 || code == CODE_CREATED;
    }

    @Override
    public void parse(JSONObject data) {
    }
}
