/*
 * Posts the saved request pair, the game key and the user's state to the recommendation endpoint
 * asynchronously. The callback gets the original result only on success with code 200; any other
 * outcome gets a new FAILED result, which carries no server code.
 */
package cn.m4399.operate.assist;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

class RecommendLoader {
    private static final String RECOMMEND_URL
            = "https://m.sdk-api.example/openapiv2/recommend-cunstomrecommend.html";

    void loadRecommend(final ResponseCallback<JsonResult> callback) {
        // The game key and state are put into the map that getSavedPair returns.
        Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("gamekey", OperateSdk4.getInstance().getAccountCallback().getGameKey());
        params.put("state", SdkCore.getInstance().getUser().state);

        ApiRequest.post().setUrl(RECOMMEND_URL)
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<JsonResult>(Result.FAILED));
                        }
                    }
                });
    }
}
