/*
 * Asks the server whether the current user is an adult and caches the answer in a static flag that
 * isAdult reads. checkAdult posts the saved pair plus the user's state asynchronously, and isAdult
 * returns false until a successful reply has arrived.
 */
package cn.m4399.operate;

import java.util.HashMap;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

public class AdultChecker {
    private static final String adultCheckUrl = "https://m.gameapi.example/openapiv2/oauth-isAdult.html";
    private static boolean adultFlag;

    public static void checkAdult(final ResponseCallback<Boolean> callback) {
        HashMap<String, String> post = SdkCore.getInstance().getSavedPair();
        post.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post().setUrl(adultCheckUrl)
                .addBodyParams(post)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.isSuccess()) {
                            // Only a successful request updates the flag; after a failed one the
                            // previous answer stays cached.
                            adultFlag = result.getCode() == 200;
                        }
                        // The callback always receives a SUCCESS result carrying the cached flag,
                        // even when the request itself failed.
                        callback.onResult(new Result<>(Result.SUCCESS,
                                adultFlag));
                    }
                });
    }

    public static boolean isAdult() {
        return adultFlag;
    }
}
