/*
 * Posts caller-supplied raw data, enriched with game, signature, channel and user fields, to a URL
 * taken from the params. It reports the parsed achievement list through the CachedLoader callback.
 * buildBody augments the rawData JSON object, and loadData encrypts that body with
 * PayloadEncryptor and sends it asynchronously. The response handler maps the request result into
 * a code, message and list, and also keeps the parsed response in the response field.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.UserInfo;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.provider.SdkCore;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;

public class SubmitRawDataTask extends CachedLoader<List<UserInfo>> {
    AchievementParser2 response;

    public SubmitRawDataTask() {
        // 30s
        super(30 * 1000L);
    }

    /**
     * Adds gamekey, cert_hash, version (set to the channel id), uid and state to the rawData
     * object from params and serializes it. Any existing keys with those names are overwritten.
     */
    String buildBody(Params<String, Object> params) throws JSONException {
        return params.getJsonObject("rawData")
                .put("gamekey", OperateSdk4.getInstance().getAccountCallback().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getChannelId())
                .put("uid", SdkCore.getInstance().getUser().uid)
                .put("state", SdkCore.getInstance().getUser().state)
                .toString();
    }

    @Override
    protected void loadData(
            Params<String, Object> params, final ResultCallback<List<UserInfo>> callback) {
        try {
            ApiRequest.post()
                    .setUrl(params.getString("post_url", ""))
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(buildBody(params)))
                    .executeAsyncTyped(
                            AchievementParser2.class,
                            new ResponseCallback<AchievementParser2>() {
                                @Override
                                public void onResult(Result<AchievementParser2> result) {
                                    response = result.getData();
                                    boolean success = result.isSuccess();
                                    // A success with code 200 maps to 0, a success with any other
                                    // code passes that code through, and a failure maps to 3. For
                                    // example, a successful 201 reports 201.
                                    callback.onResult(
                                            success
                                                    ? result.getCode() == 200
                                                            ? 0
                                                            : result.getCode()
                                                    : 3,
                                    success ? result.getMessage() : result.getMessage(),
                                            success ? response.achievements : null
                                    );
                                }
                            });
        } catch (GeneralSecurityException | JSONException e) {
            callback.onResult(
                    3,
                    ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_game_service_error_decode")),
                    null
            );
        }
    }
}
