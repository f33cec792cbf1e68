/*
 * Posts a tips key, together with the saved SDK parameters, to the tips endpoint asynchronously.
 * Only a successful result with code 200 calls back, carrying the "tips" field of the response
 * data. Any other outcome never calls the callback.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class VerifyTipsLoader {

    static void loadTips(String key, ResponseCallback<String> callback) {
        ApiRequest.post().setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(SdkCore.getInstance().getSavedPair().with("key", key)).
                executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> res) {
                        if (res.isSuccess() && res.getCode() == 200) {
                            // optString gives "" when the response has no "tips", so the caller
                            // can receive an empty string.
                            callback.onResult(new Result<String>(Result.SUCCESS, res.getData().getData()
                                    .optString("tips")));
                        }
                    }
                });
    }
}
