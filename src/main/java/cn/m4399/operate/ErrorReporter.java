/*
 * Builds an error report through chained with* calls and sends it with send(). send() starts from
 * the map returned by SdkCore's getSavedPair and adds the action and the current time in
 * milliseconds. It packs all extras plus any params into one JSON string under "detail" and posts
 * that to a fixed URL. Several setters share a key, so the later call wins: withActivity,
 * withFragment and withEntry all write "entry", and withThrowable and withErrorResponse both write
 * "errorResponse".
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class ErrorReporter {
    private static final String REPORT_URL = "https://sdk.vendor.example/playtime/report_error.html";

    /**
     * Key/value details that end up inside the "detail" JSON, not as top-level form fields.
     */
    private final Map<String, String> extras = new HashMap<>();

    private Object params;
    private String action;

    public ErrorReporter withStatusCode(int statusCode) {
        this.extras.put("statusCode", String.valueOf(statusCode));
        return this;
    }

    public ErrorReporter withActivity(Activity activity) {
        if (activity != null) {
            this.extras.put("entry", activity.getClass().getSimpleName());
        }

        return this;
    }

    public ErrorReporter withIntent(Intent intent) {
        if (null != intent) {
            if (null != intent.getExtras()) {
                this.extras.put("intentExtras", intent.getExtras().toString());
            }
            this.extras.put("package", intent.getPackage());
        }
        return this;
    }

    public ErrorReporter withFragment(Fragment fragment) {
        if (fragment != null) {
            this.extras.put("entry", fragment.getClass().getSimpleName());
        }

        return this;
    }

    public ErrorReporter withParams(Object params) {
        this.params = params;
        return this;
    }

    public ErrorReporter withAction(String action) {
        this.action = action;
        return this;
    }

    public ErrorReporter withKeyValue(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            // An empty or null key is dropped, while a null value is stored as the text "null" by
            // String.valueOf.
            this.extras.put(key, String.valueOf(value));
        }
        return this;
    }

    public ErrorReporter withThrowable(Throwable error) {
        // error must be non-null, since toString() is called on it directly.
        this.extras.put("errorResponse", error.toString());
        return this;
    }

    public void send() {
        Map<String, String> info = SdkCore.getInstance().getSavedPair();

        // 拼接详情
        info.put("action", action);
        // The timestamp is taken at send time, not when the builder was created.
        info.put("timestamp", String.valueOf(System.currentTimeMillis()));

        JSONObject detail = new JSONObject(this.extras);
        try {
            // A JSONException here is only printed, so the report is still sent, just without
            // params.
            if (null != params) {
                detail.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        info.put("detail", detail.toString());

        ApiRequest.post()
                .setUrl(REPORT_URL)
                .addBodyParams(info)
                .executeSilently();
    }

    public ErrorReporter withErrorResponse(String res) {
        this.extras.put("errorResponse", res);
        return this;
    }

    public ErrorReporter withEntry(String entry) {
        this.extras.put("entry", entry);
        return this;
    }


    public ErrorReporter withUrl(String url) {
        this.extras.put("url", url);
        return this;
    }

    public ErrorReporter withUserAgent(String ua) {
        this.extras.put("ua", ua);
        return this;
    }
}
