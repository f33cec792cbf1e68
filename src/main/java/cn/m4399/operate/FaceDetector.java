/*
 * Sends a face-detection request built from the shared FaceVerify params, adding the client's
 * platform, app id and group, the order's uid, order number and passthrough, and the current epoch
 * ms. It posts them to a fixed detector page and hands the response, parsed as FaceVerifyArgs,
 * straight to the caller's callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * 人脸检测工具类。
 */
public class FaceDetector {
    private static final String PATH = "/index.html";

    /**
     * 人脸检测。
     *
     * @param client   客户端信息
     * @param order    工单信息
     * @param callback 检测结果回调
     */
    public void detect(FvClient client, WorkOrder order,
                       ResponseCallback<FaceVerifyArgs> callback) {
        Params<String, String> params = FaceVerify.getInstance().copyParams();
        params.with("platform", String.valueOf(client.platform))
                .with("appid", client.clientId)
                .with("group", client.group)
                .with("uid", order.uid)
                .with("orderNo", order.orderNo)
                .with("passthrogh", order.getPassthrough())
                .with("time", String.valueOf(System.currentTimeMillis()));

        ApiRequest.post()
                .setUrl("https://service.gameapi.example/facedetector" + PATH)
                .addBodyParams(params)
                .executeAsyncTyped(FaceVerifyArgs.class, callback);
    }
}
