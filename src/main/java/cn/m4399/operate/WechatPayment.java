package cn.m4399.operate;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

/**
 * WeChat pay through the deep link in the order's url.
 */
class WechatPayment extends AbstractWechatPay {

    @Override
    protected void payWithOrder(FragmentActivity activity, JSONObject payInfo, ResponseCallback<PayStatus> page) {
        launchWechat(activity, payInfo.optString("url"), page);
    }
}
