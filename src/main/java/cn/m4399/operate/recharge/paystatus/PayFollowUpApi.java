/*
 * Posts two requests for content shown after a payment: the follow-up for the current order and
 * the detail of one coupon. Both start from SdkCore's saved parameter pairs and add the user
 * state. The follow-up also sends the VIP level and the order's amount and mark. The follow-up
 * reply is kept in this object before the caller's callback runs, so hasFollowUp and getFollowUp
 * read the last reply until clearFollowUp drops it.
 */
package cn.m4399.operate.recharge.paystatus;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;

import java.util.HashMap;

public class PayFollowUpApi {
    private static final String FOLLOW_UP_URL = "https://m.sdk-api.example/openapiv2/pay-followUp.html";
    private static final String COUPON_DETAIL_URL = "https://m.sdk-api.example/openapiv2/gbcoupon-detail.html";

    /**
     * Holds the data of the most recent follow-up reply, or null before any reply and after
     * clearFollowUp.
     */
    private PayStatusData followUp;

    public void requestFollowUp(final ResponseCallback<PayStatusData> callback) {
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("vip_level", RechargeManager.getInstance().getPayHelper().getPayConfig().level);
        // The amount is sent as its decimal string form.
        params.put("money", RechargeManager.getInstance().getOrder().getAmount() + "");
        params.put("mark", RechargeManager.getInstance().getOrder().getMark());

        ApiRequest.post()
                .setUrl(FOLLOW_UP_URL)
                .addBodyParams(params)
                .executeAsyncTyped(PayStatusData.class, new ResponseCallback<PayStatusData>() {
                    @Override
                    public void onResult(Result<PayStatusData> response) {
                        // The reply's data replaces the earlier cache before the caller is told,
                        // so a reply without data leaves null here.
                        followUp = response.getData();
                        callback.onResult(response);
                    }
                });
    }

    public void requestCouponDetail(String couponId, final ResponseCallback<JsonResult> callback) {
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        // couponId is sent as the cid field, next to the saved pairs and the user state.
        params.put("cid", couponId);

        ApiRequest.post()
                .setUrl(COUPON_DETAIL_URL)
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, callback);
    }

    /**
     * True only when a reply was kept and PayStatusData.hasContent finds coupons, an activity or
     * VIP info in it.
     */
    public boolean hasFollowUp() {
        return followUp != null && followUp.hasContent();
    }

    public void clearFollowUp() {
        followUp = null;
    }

    public PayStatusData getFollowUp() {
        return followUp;
    }

}
