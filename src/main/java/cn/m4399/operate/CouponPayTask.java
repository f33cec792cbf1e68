/*
 * Builds the request for paying an order with a coupon: parameters carry the order amount, coupon
 * id and a pay type set beforehand. A response counts as having an order only when its "order"
 * field is non-empty, and the pay step reports success at once without opening any payment screen.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONObject;

import androidx.fragment.app.FragmentActivity;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

public class CouponPayTask extends OrderPayAction {

    private String payType;

    @Override
    protected Map<String, String> buildParams() {
        // payType stays null until setPayType is called, so set it before the parameters are
        // built.
        PayOrder payOrder = getOrder();
        return new Params()
                .with("ac", "coupon")
                .with("use_money", String.valueOf(payOrder.getAmount()))
                .with("pay_type", payType)
                .with("coupon_id", payOrder.getCouponId());
    }

    @Override
    protected void payWithOrder(FragmentActivity activity, JSONObject orderInfo, ResponseCallback<PayStatus> callback) {
        // No further payment step runs here; the server-side coupon order is taken as the
        // completed payment and wrapped as a success status.
        callback.onResult(wrapResult(new Result(0, true, ResourceIds.getStringId("m4399_ope_pay_status_success_details"))));
    }

    @Override
    protected boolean hasOrderUrl(JSONObject data) {
        return new JsonChecker().requireNonEmpty("order").check(data);
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
