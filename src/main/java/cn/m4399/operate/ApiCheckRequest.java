/*
 * Posts the face-verification params from FaceVerify, plus the client's platform, app id and
 * group, the token and the product id, to the check endpoint, and hands the reply, parsed as
 * OrderResult, to the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Asks the server for the face verification order that a token stands for.
 */
class ApiCheckRequest {
    private static final String PATH = "/index-check.html";

    void execute(FvClient client, String token, int productId, ResponseCallback<OrderResult> callback) {
        Params<String, String> params = FaceVerify.getInstance().copyParams();
        // The numeric platform and product id are sent as decimal text.
        params.with("platform", String.valueOf(client.platform))
                .with("appid", client.clientId)
                .with("group", client.group)
                .with("token", token)
                .with("productId", String.valueOf(productId));

        ApiRequest.post()
                .setUrl("https://service.gameapi.example/facedetector" + PATH)
                .addBodyParams(params)
                .executeAsyncTyped(OrderResult.class, callback);
    }
}
