/*
 * Parses a response whose JSON must hold a non-empty "code", then stores "result" as a boolean
 * (false when absent) for getResult.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public final class BooleanResultResponse implements ResponseParser {
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JsonChecker().requireNonEmpty("code").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        result = json.optBoolean("result");
    }
}
