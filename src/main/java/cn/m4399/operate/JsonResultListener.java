/*
 * Receives a JSON payload together with a Context on success or failure.
 */
package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

public interface JsonResultListener {
    void onSuccess(Context ctx, JSONObject json);

    void onFailure(Context ctx, JSONObject json);
}
