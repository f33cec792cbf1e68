/*
 * Receives an action, its recorded parameter JSON string and the response JSON.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface OnResultListener {
    void onResult(String action, String recordParamJson, JSONObject resJson);
}
