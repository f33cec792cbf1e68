/*
 * Fetches complaint data over HTTP for the current game and user. One call reads a complaint list
 * with a GET whose query carries the game key and the user's state. The other posts a complaint
 * id, together with saved key–value pairs, to obtain a game URL. Both reply asynchronously through
 * a ResponseCallback of JsonResult.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class ComplaintApi {

    public static final String COMPLAINT_LIST = "complaintList";
    private static final String COMPLAINT_URL_TEMPLATE = "https://m.sdk-api.example/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s";

    public static final String GAME_URL = "https://m.sdk-api.example/openapiv2/game-geturl.html";

    public ComplaintApi() {

    }

    private SdkCore getProvider() {
        return SdkCore.getInstance();
    }

    public void fetchComplaintList(final ResponseCallback<JsonResult> callback) {
        // The state value is formatted into the query unencoded, so each "|" is then replaced with
        // its percent-encoded form %7C; every other character is left as it is.
        ApiRequest.get()
                .setUrl(String.format(COMPLAINT_URL_TEMPLATE,
                        OperateSdk4.getInstance().getAccountCallback().getGameKey(),
                        getProvider().getUser().state).replace("|", "%7C"))
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Any result that is not both successful and carrying code 200 is replaced
                        // by a fresh FAILED result, so the caller receives no server detail for
                        // errors.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<>(Result.FAILED));
                        }
                    }
                });
    }

    public void fetchGameUrl(String complaintId, final ResponseCallback<JsonResult> callback) {
        // The state and type entries are put into the map that getSavedPair returns, so they
        // overwrite any saved entries with the same names before the map is posted as the body.
        Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", getProvider().getUser().state);
        params.put("type", complaintId);
        // The caller's callback is passed straight to the request, so unlike fetchComplaintList no
        // success or code check happens here.
        ApiRequest.post()
                .setUrl(GAME_URL)
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, callback);
    }
}
