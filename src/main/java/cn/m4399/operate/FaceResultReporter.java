/*
 * Reports a face-verification outcome: reportFaceResult takes the params from FaceVerify's
 * copyParams and adds client, user and order fields plus the result's scores and error details. It
 * then posts them asynchronously and hands the parsed response to callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.support.network.ApiRequest;

class FaceResultReporter {
    private static final String RESULT_PATH = "/index-result.html";

    public static void reportFaceResult(PayParams result, FvClient client, FaceVerifyArgs args,
                                        ResponseCallback<CodeResponseParser> callback) {
        Params params = FaceVerify.getInstance().copyParams();
        // The success flag is sent as "1" or "0", while the other result fields are passed as they
        // are.
        params.with("platform", String.valueOf(client.platform))
                .with("appid", client.clientId)
                .with("group", client.group)
                .with("uid", args.openApiUserId)
                .with("orderNo", args.agreementNo)
                .with("isSuccess", result.isSuccess() ? "1" : "0")
                .with("liveRate", result.liveRate)
                .with("similarity", result.similarity)
                .with("error_domain", result.errorDomain)
                .with("error_code", result.errorCode)
                .with("error_desc", result.errorDesc)
                .with("error_reason", result.errorReason);

        // Returns at once; the outcome is delivered only through callback.
        ApiRequest.post()
                .setUrl("https://service.platform.example/facedetector" + RESULT_PATH)
                .addBodyParams(params)
                .executeAsyncTyped(CodeResponseParser.class, callback);
    }
}
