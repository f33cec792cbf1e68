/*
 * Fetches the label sdk_enter_default from the server and caches its fallback_args object in a
 * static field. loadFallbackArgs answers from the cache when it is present. Otherwise it posts the
 * saved parameter pair plus the key, and LabelIndexParser decides success and pulls out the args.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.Map;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * SDK Label
 */
public class SdkEnterConfig {

    static JSONObject fallbackArgs;

    private static SdkCore getProvider() {
        return SdkCore.getInstance();
    }

    /**
     * Loads the fallback args of the label `sdk_enter_default`, cached after the first successful load.
     * The callback is not invoked when the request fails.
     */
    public static void loadFallbackArgs(final ResponseCallback<JSONObject> callback) {
        // A cache hit calls back synchronously on the caller's thread.
        if (fallbackArgs != null) {
            callback.onResult(new Result<>(Result.SUCCESS, fallbackArgs));
            return;
        }
        final Map<String, String> params = getProvider().getSavedPair();
        params.put("key", "sdk_enter_default");

        ApiRequest.post()
                .setUrl("https://m.sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(LabelIndexParser.class, new ResponseCallback<LabelIndexParser>() {
                    @Override
                    public void onResult(Result<LabelIndexParser> result) {
                        if (result.isSuccess()) {
                            // If the response lacks a fallback_args object, optJSONObject yields
                            // null, so the cache stays empty and the next call requests again; the
                            // callback still gets success with null data.
                            fallbackArgs = result.getData().fallbackArgs;
                            callback.onResult(new Result<>(Result.SUCCESS, fallbackArgs));
                        }
                    }
                });
    }


    private static class LabelIndexParser implements ResponseParser {

        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            // Success needs code 200 in the body and a non-null result field; the HTTP code
            // argument is ignored.
            return result.optInt("code") == 200
                    && !result.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            fallbackArgs = result.optJSONObject("fallback_args");
        }
    }
}
