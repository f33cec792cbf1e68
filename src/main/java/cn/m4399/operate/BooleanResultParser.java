/*
 * Parses a JSON response into one boolean flag: success needs a non-empty "code", then parse
 * stores "result" for getResult.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class BooleanResultParser implements ResponseParser {
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject content) {
        return new JsonChecker().requireNonEmpty("code").check(content);
    }

    @Override
    public void parse(JSONObject content) {
        // A missing or non-boolean "result" reads as false through optBoolean.
        result = content.optBoolean("result");
    }
}
