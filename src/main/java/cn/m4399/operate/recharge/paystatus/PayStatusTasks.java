/*
 * Defines three status-query actions, each run with an OperateErrorCallback. DirectQueryTask only
 * registers the callback as RechargeManager's state listener. ChannelQueryTask fetches pay tips
 * and passes their code and message through onError. OrderQueryTask polls the order's status and,
 * unless the state is broken, records the outcome in the shared pay result. It then hands over to
 * the direct listener, fetches tips or reports processing, depending on the code.
 */
package cn.m4399.operate.recharge.paystatus;

import cn.m4399.operate.ChannelInquiry;
import cn.m4399.operate.Inquiry;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.PayStatusTask;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.PayTipsManager;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.SdkAction;
import cn.m4399.operate.result.Result;

public class PayStatusTasks {
    private static final RechargeManager sdk = RechargeManager.getInstance();

    static class DirectQueryTask implements SdkAction {
        @Override
        public void run(final OperateErrorCallback callback) {
            // The callback is registered and nothing is queried, so any later report reaches it
            // through the listener.
            sdk.setStateListener(callback);
        }
    }

    static class ChannelQueryTask implements SdkAction {

        @Override
        public void run(final OperateErrorCallback callback) {
            ResponseCallback<PayTipsManager.PayTipsModel> responseCallback = new ResponseCallback<PayTipsManager.PayTipsModel>() {
                @Override
                public void onResult(Result<PayTipsManager.PayTipsModel> result) {
                    // Every tips result, success or failure, is passed on through onError with its
                    // own code and message.
                    callback.onError(result.getCode(), result.getMessage());
                }
            };
            sdk.getRechargeStatus().fetchTips(responseCallback);
        }
    }

    static class OrderQueryTask extends DirectQueryTask {

        @Override
        public void run(final OperateErrorCallback callback) {
            final PayOrder order = RechargeManager.getInstance().getOrder();
            final String channel = order.getChannelId();

            ResponseCallback<Void> responseCallback = new ResponseCallback<Void>() {
                @Override
                public void onResult(final Result<Void> result) {
                    Logger.verbose("///////*******: %s", result);
                    int code = result.getCode();
                    // Results of an order whose state is broken are not used
                    if (!sdk.isStateBroken()) {
                        // Writes into the shared pay result, which PayStatusBase later reads for
                        // the icon, subject and details.
                        sdk.getPayResult()
                                .setCode(code)
                                .setDetails(result.getMessage());

                        // Code 0 hands the callback over as the state listener, code 2 reports
                        // that the order is still processing, and any other code, such as 1 or 41,
                        // fetches tips and passes their result on.
                        if (code == 0) {
                            // Qualified super runs DirectQueryTask.run from inside the anonymous
                            // callback.
                            OrderQueryTask.super.run(callback);

                        } else if (code != 2) {
                            ResponseCallback<PayTipsManager.PayTipsModel> responseCallback = new ResponseCallback<PayTipsManager.PayTipsModel>() {
                                @Override
                                public void onResult(Result<PayTipsManager.PayTipsModel> result) {
                                    callback.onError(result.getCode(), result.getMessage());
                                }
                            };
                            sdk.getRechargeStatus().fetchTips(responseCallback);

                        } else {
                            callback.onError(2, "processing");
                        }
                    } else {
                        // Order state is broken: report an error
                        callback.onError(3, ResourceIds.getString(ResourceIds.stringId("m4399_error_broken_state")));
                    }
                }
            };
            // Query the order's status, channel "55" has its own inquiry
            Inquiry inquiry;
            if ("55".equals(channel)) {
                inquiry = new ChannelInquiry(order.getOrderInfo(), responseCallback);
            } else {
                // Other channels poll the URL built from the pay result and read the replies with
                // the parser picked for the channel id.
                PayStatus status = RechargeManager.getInstance().getPayResult();
                inquiry = new PayStatusTask(status.buildInquiryUrl(),
                        PayStatusParser.parserFor(channel),
                        responseCallback
                );
            }
            // The outcome reaches the callback only through responseCallback.
            inquiry.poll();
        }
    }
}
