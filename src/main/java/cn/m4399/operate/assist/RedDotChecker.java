/*
 * Asks the server whether a red dot should be shown. It posts the saved parameters plus the
 * current uid and passes SUCCESS to the callback only if the request succeeds, the code is 200 and
 * the data's "result" flag is true.
 */
package cn.m4399.operate.assist;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

class RedDotChecker {
    private static final String REDDOT_URL = "https://m.sdk.example/openapiv2/game-reddot.html";

    void check(final ResponseCallback<Void> callback) {
        Map<String, String> savedPair = SdkCore.getInstance().getSavedPair();

        // Adds the current user's uid to the parameter map before posting.
        savedPair.put("uid", SdkCore.getInstance().getUser().uid);

        ApiRequest.post().setUrl(REDDOT_URL).addBodyParams(savedPair).executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                // Any other outcome, including a missing "result" field, gives FAILED. The
                // callback gets exactly one result per response.
                if (result.isSuccess()
                        && result.getCode() == 200
                        && result.getData().getData().optBoolean("result", false)) {
                    callback.onResult(Result.SUCCESS);
                    return;
                }
                callback.onResult(Result.FAILED);
            }
        });
    }
}
