/*
 * QQ payment action. verifyOrderNum checks that the QQ package can handle its URI scheme.
 * buildParams sends the product value as the subject, and payWithOrder opens the payment URL
 * returned by the server inside the QQ app.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

class QqPayProvider extends OrderPayAction {
    private static final String qqScheme = "mqqapi://";

    @Override
    protected Result<Void> verifyOrderNum(String orderNum) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(qqScheme));
        intent.setPackage("com.tencent.mobileqq");
        // If nothing in the QQ package resolves the scheme, the order fails with code 3 and a
        // not-installed message.
        return AppCheck.canResolve(intent) ? Result.SUCCESS
                : new Result<>(3, false, ResourceHelper2.getString("m4399_ope_pay_impl_qq_not_installed"));
    }

    @Override
    protected Map<String, String> buildParams() {
        String subject = getOrder().getProduct().getValue()
                .replaceAll("\\+", "");
        return ((Params) new Params<>()).with("subject", subject);
    }

    @Override
    protected void payWithOrder(FragmentActivity activity, JSONObject payLoad,
                                ResponseCallback<PayStatus> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payLoad.optString("url")));
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            OperateSdk2.Options options = OperateSdk2.getOptions();
            // Uses buildCode and cacheSize from the SDK options as the enter and exit animation
            // arguments of the transition.
            activity.overridePendingTransition(options.buildCode, options.cacheSize);
            // After a successful launch the status is set to 2 and reported as processing. Any
            // launch exception is logged with the intent and reported as code 3.
            updateStatus(2);

            callback.onResult(wrapResult(new Result<>(2, true,
                    ResourceHelper2.getString("m4399_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            logError(e, intent, "pay.third.qq.launch_app");

            callback.onResult(wrapResult(new Result<>(3, false,
                    ResourceHelper2.getString("m4399_ope_pay_impl_qq_not_launched"))));
        }
    }
}
