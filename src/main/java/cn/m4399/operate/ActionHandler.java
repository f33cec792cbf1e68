package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

/**
 * Action handler 。
 */
public interface ActionHandler {
    /**
     * Act on action.
     *
     * @param context The context.
     * @param data    The action data.
     */
    void handle(Context context, JSONObject data);
}
