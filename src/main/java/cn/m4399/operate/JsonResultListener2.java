/*
 * Receives a result code and the JSON response of a request.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonResultListener2 {
    void onResult(int code, JSONObject response);
}
