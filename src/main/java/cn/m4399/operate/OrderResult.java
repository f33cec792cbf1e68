/*
 * Parses an order-placement response into an order number, a placement flag and a description.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class OrderResult implements ResponseParser {

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 0;

    String orderNo;
    int success; //1:下单成功,0：下单失败
    String desc;

    public int getSuccess() {
        return success;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public boolean isSuccess(int code, JSONObject jsonObject) {
        // The HTTP code argument is ignored; only the JSON body's own "code" decides, and both 200
        // and 201 count as success.
        int wrappedCode = jsonObject.optInt("code");
        return wrappedCode == 200 || wrappedCode == 201;
    }

    @Override
    public void parse(JSONObject data) {
        orderNo = data.optString("orderNo");
        // Unlike isSuccess, this flag reports whether the order itself was placed: STATUS_SUCCESS
        // (1) or STATUS_FAILURE (0); it is 0 when missing.
        success = data.optInt("isSuccess");
        desc = data.optString("desc");
    }
}
