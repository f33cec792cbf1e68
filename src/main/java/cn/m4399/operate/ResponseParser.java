package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Turns an api response into typed data; NetworkResponse.parseResponse creates one per response.
 */
public interface ResponseParser {
    /**
     * @param code The api code of the response.
     * @param body The whole response body.
     * @return Whether the response carries data to parse.
     */
    boolean isSuccess(int code, JSONObject body);

    /**
     * @param resultOrBody The body's "result" object, or the whole body when it has none.
     */
    void parse(JSONObject resultOrBody);
}
