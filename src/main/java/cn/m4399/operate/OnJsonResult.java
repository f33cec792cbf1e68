package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Callback for json data.
 */
public interface OnJsonResult {

    /**
     * Receives a JSON result together with the key it was reported under.
     */
    void onJsonResult(String key, JSONObject result);
}
