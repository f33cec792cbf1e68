/*
 * Base class for WeChat payment actions. verifyOrderNum fails an order with a code-3 result when
 * WeChat is not installed. launchWechat opens a deep link inside the WeChat package and then
 * reports the payment as processing. If the launch throws, the receiver instead gets a code-3
 * failure and the intent is logged with its error.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

public abstract class AbstractWechatPay extends OrderPayAction {
    protected static final String WECHAT_SCHEME = "weixin://";

    @Override
    protected cn.m4399.operate.result.Result<Void> verifyOrderNum(String orderNum) {
        return AppCheck.isWeChatInstalled() ? cn.m4399.operate.result.Result.SUCCESS
                : new cn.m4399.operate.result.Result<>(3, false,
                ResourceIds.getId("m4399_ope_pay_impl_wechat_not_installed"));
    }

    protected final void launchWechat(final FragmentActivity activity,
                                      String deepLink, ResponseCallback<PayStatus> receiver) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Binding the intent to the WeChat package keeps other apps from handling the link, so
            // an unresolvable link throws from startActivity and is caught below.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(deepLink));

            activity.startActivity(intent);
            final OperateSdk2.Options options = OperateSdk2.getOptions();
            // The enter and exit transition animations are taken from the options' buildCode and
            // cacheSize values.
            activity.overridePendingTransition(options.buildCode, options.cacheSize);

            // This runs only after startActivity returned, so the receiver hears "processing", not
            // a final payment outcome.
            notifyProcessing(receiver);
        } catch (Exception e) {
            // WeChat can't be launched
            receiver.onResult(wrapResult(new cn.m4399.operate.result.Result<>(3, false,
                    ResourceIds.getId("m4399_ope_pay_impl_wechat_not_launched"))));
            logError(e, intent, "pay.third.wechat.launch_app");
        }
    }

    protected void notifyProcessing(ResponseCallback<PayStatus> receiver) {
        // Status 2 is recorded before the receiver is called with the successful code-2 result.
        updateStatus(2);
        receiver.onResult(wrapResult(new cn.m4399.operate.result.Result<>(2, true,
                ResourceIds.getId("m4399_ope_pay_status_processing_details"))));
    }
}
