/*
 * Fetches the paid-payment page info. It builds form parameters from the saved request pairs, the
 * current user, the launch config and the order, adds a short signature over selected fields, and
 * posts asynchronously. The response is parsed as JsonResult and sent to the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/** 加载联网支付界面地址  */
class PayIndexRequest {

    /** 获取联网支付界面地址 */
    private static final String payIndexUrl = "https://m.sdkapi.example/openapiv2/pay-index.html";

    /**
     * Joins freepayType, the literal "77", money, mark, uid, the URL-encoded name and the token,
     * in that order. The join is Base64-encoded and MD5-hashed, and 16 characters from the middle
     * are kept.
     */
    private String buildSign(UserModel user, PayOrder2 order, String freepayType) {
        String name = user.name;
        try {
            // If encoding throws, the raw name is used in the signature.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder sign = new StringBuilder().append(freepayType).append("77").append(order.getMoney())
                .append(order.getMark()).append(user.uid).append(name).append(user.accessToken);
        String md5Sign = Md5Util2.md5Hex(StringEncoder.encodeBase64(sign));
        // Keeps characters 8 to 23 of the hex digest, 16 characters in all.
        return md5Sign.substring(8, 24);
    }

    private Map<String, String> buildParams(PayOrder2 order) {
        final SdkCore sdk = SdkCore.getInstance();
        UserModel user = sdk.getUser();
        ConfigModel config = sdk.getLaunchInfo();
        // The saved pairs form the base of the request, and the fields below are added to it.
        Map<String, String> params = sdk.getSavedPair();
		params.put("state", user.state);
        params.put("mark", order.getMark());

        params.put("pay_type", "77");
        params.put("token", user.accessToken);
        // subject is sent only for orders that carry a commodity.
        if (order.hasCommodity()) {
            params.put("subject", order.getCommodity());
        }
        params.put("pay_money", String.valueOf(order.getMoney()));

        // Sends "1" when the order supports excess payment, otherwise "0".
        params.put("jelock", order.isSupportExcess() ? "1" : "0");

        String freepayType = RechargeManager.getInstance().getSdkConfig().statistics;
        // freepayType is taken from the SDK config's statistics value and goes only into the
        // signature.
        params.put("sdk_sign", buildSign(user, order, freepayType));
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", config.basic.gameName);
        return params;
    }

    /**
     * 请求联网支付界面地址
     *
     * @param callback 回调
     */
    void requestPayIndex(PayOrder2 order, ResponseCallback<JsonResult> callback) {
        ApiRequest.post()
                .setUrl(payIndexUrl)
                .addBodyParams(buildParams(order))
                .executeAsyncTyped(JsonResult.class, callback);
    }
}
