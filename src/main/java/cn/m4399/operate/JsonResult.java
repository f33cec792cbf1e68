/*
 * Accepts an HTTP 200 response with a non-null body and keeps that JSON object as given for
 * getData; no fields are extracted.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class JsonResult implements ResponseParser {
    private JSONObject data;

    public JSONObject getData() {
        return data;
    }

    @Override
    public boolean isSuccess(int http, JSONObject json) {
        return http == 200 && json != null;
    }

    @Override
    public void parse(JSONObject json) {
        data = json;
    }
}
