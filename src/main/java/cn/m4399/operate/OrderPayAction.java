/*
 * Base class for payment channels: a static factory maps a pay-type string to a concrete subclass,
 * or returns a CouponPayTask when the current order is a cloud pay. pay() runs a fixed chain:
 * local checks (network, prepareOrder, verifyOrderNum), a markability check, the loading dialog,
 * order-number retrieval, server verification through PayRequestHandler, saving the order to
 * history, and then the subclass's payWithOrder. Once the loading dialog is up, each failure and
 * the final result pass through runAction, which records the code on the shared PayStatus session,
 * forwards a wrapped result and hides the dialog. The order, session and history database all come
 * from the RechargeManager singleton, and subclasses use submitOrder and updateStatus to query and
 * store the final outcome.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.recharge.history.OrderHistoryDb;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * 订单支付打开对应的处理工具
 */
public abstract class OrderPayAction {
    /**
     * Fallback key for the order number when the server data has an empty "order" field.
     */
    protected static final String ORDER_NUM_KEY = "ordernum";
    /**
     * Several codes share one class, so each such class has to handle every code that maps to it.
     */
    private static final Params<String, Class<? extends OrderPayAction>> actionClasses
            = new Params<String, Class<? extends OrderPayAction>>()
            .with("0", CoinExchangeHandler.class)
            .with("39", QqPayProvider.class)
            .with("54", WechatPayment.class)
            .with("55", RechargePayment.class)
            .with("77", AliPayPayment.class)
            .with("126", PayWebPage.class)
            .with("136", PayWebPage.class)
            .with("222", CardPayHandler.class)
            .with("160", CardPayHandler.class);

    /**
     * Created lazily by showLoading and set back to null after a successful dismiss, so the next
     * showLoading builds a new dialog.
     */
    private ProgressDialog loadingDialog;

    /**
     * Cloud-pay orders skip the table and always get a CouponPayTask carrying the requested pay
     * type; otherwise the class is looked up by payType and built by Instantiator.
     */
    public static OrderPayAction createAction(String payType) {
        if (RechargeManager.getInstance().getOrder().isCloudPay()) {
            CouponPayTask payTask = new CouponPayTask();
            payTask.setPayType(payType);
            return payTask;
        } else {
            return Instantiator.newInstance(actionClasses.get(payType));
        }
    }

    /**
     * 发起支付
     */
    public final void pay(final FragmentActivity activity,
                          final PayOrder order,
                          final ResponseCallback<PayStatus> page) {
        // 前置检查
        Result<Void> res = checkOrder(order);
        // A failed pre-check only shows a toast: the callback is not invoked and no loading dialog
        // is shown.
        if (!res.isSuccess()) {
            // 如网络错误
            AppNavigator.showToastText(res.getMessage());
            return;
        }
        // 状态修改有效性检查
        if (!order.isMarkable()) {
            // An order that cannot be marked fails with code 5 and tip index 11. It is reported
            // straight to the page rather than through runAction, because no loading dialog exists
            // yet.
            final PayStatus status = getOrderSession().setCode(5)
                    .setDetails(ResourceHelper2.getString("m4399_ope_pay_status_failed_mark_abnormal_details"))
                    .setTipWithIndex(ResourceHelper2.getString("m4399_ope_pay_status_failed_mark_abnormal_tips"),
                            11);
            page.onResult(new Result<PayStatus>(5,
                    false, ResourceHelper2.getString("m4399_ope_pay_status_failed_mark_abnormal_details"), status));
            return;
        }

        // 显示 loading
        showLoading(activity);

        // 开始处理
        order.markProcessing();

        // Three asynchronous stages nest here: order number, server verification, then the channel
        // payment; a failure at any stage ends the chain in runAction.
        requestOrderNum(new ResponseCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                if (result.isSuccess()) {
                    // 获取订单号成功，验证可用性并启动支付
                    order.setOrderNum(result.getData());
                    verifyPayStatus(activity, order, new ResponseCallback<JsonResult>() {
                        @Override
                        public void onResult(Result<JsonResult> data) {
                            if (data.isSuccess()) {
                                JSONObject json = data.getData().getData();
                                // 从服务器下发的订单信息中获取订单号
                                String orderNum = json.optString("order");
                                // The server may send the number under "order" or else under
                                // ORDER_NUM_KEY; optString yields an empty string when a key is
                                // missing, so the pay id can end up empty.
                                if (TextUtils.isEmpty(orderNum)) {
                                    orderNum = json.optString(ORDER_NUM_KEY);
                                }
                                // 设置最终订单号，加入本地订单数据库
                                order.setPayId(orderNum);
                                // Saved before payWithOrder runs, so the history entry exists
                                // before the channel reports anything.
                                getRechargeHelper().saveOrder(order);
                                // 开始支付
                                payWithOrder(activity, json, new ResponseCallback<PayStatus>() {
                                            @Override
                                            public void onResult(Result<PayStatus> data) {
                                                // runAction runs first, so the page gets the result
                                                // and the dialog closes before deliverOrder syncs
                                                // history and may hand the order to the pay config.
                                                runAction(data, page);
                                                deliverOrder(order);
                                            }
                                        });
                            } else {
                                runAction(data, page);
                            }
                        }
                    });
                } else {
                    runAction(result, page);
                }
            }
        });
    }

    /**
     * 支付检查
     *
     * @param order 订单数据
     */
    private Result<Void> checkOrder(PayOrder order) {
        // 网络状态
        if (!AppCheck.isNetworkAvailable()) {
            // The network is checked first, so the subclass hooks run only when a connection is
            // available.
            return new Result<Void>(184, false, ResourceHelper2.getString("m4399_network_error_no_connection"));
        }

        // The hooks run in this order and the first failure is returned unchanged; both hooks
        // default to success.
        Result<Void> res = prepareOrder(order);
        if (!res.isSuccess()) {
            return res;
        }

        res = verifyOrderNum(order.getOrderNum());
        if (!res.isSuccess()) {
            return res;
        }

        return Result.SUCCESS;
    }

    /**
     * 在发起支付前一步检查/补充信息
     */
    protected Result<Void> prepareOrder(PayOrder order) {
        // The default accepts every order; override it to validate or fill in fields before
        // payment starts.
        return Result.SUCCESS;
    }

    private void requestOrderNum(final ResponseCallback<String> page) {
        final PayOrder order = getOrder();
        // A pending order asks its fetcher for the number, passing the source value and params;
        // otherwise the source value itself is the order number and is delivered synchronously.
        if (order.isOrderNumPending()) {
            order.getOrderNumFetcher().request(
                    order.orderNumSource.getValue(), order.getOrderNumParams(), page);
        } else {
            page.onResult(new Result<String>(Result.SUCCESS, order.orderNumSource.getValue()));
        }
    }

    /**
     * 验证支付状态
     */
    protected void verifyPayStatus(final FragmentActivity activity, final PayOrder order,
                                   final ResponseCallback<JsonResult> page) {
        // Subclasses add request parameters through buildParams; the base class sends an empty
        // map.
        new PayRequestHandler().pay(activity, order, buildParams(), new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> data) {
                if (!data.isSuccess()) {
                    int code = data.getCode();
                    // Every failure code other than 41 becomes 3 and only the message is kept. For
                    // example, a failure with code 500 reaches the page as code 3.
                    if ((code == 41)) {
                        code = 41;
                    } else {
                        code = 3;
                    }
                    page.onResult(new Result<JsonResult>(code, false,
                            data.getMessage()));
                    return;
                }
                // A successful response is still turned into code 3 when the order has no pay
                // data, or when the JSON lacks a non-empty order or url.
                if (order.hasPayData()) {
                    // 可以发起支付
                    // 具体渠道处理
                    final JSONObject json = data.getData().getData();
                    if (hasOrderUrl(json)) {
                        page.onResult(data);
                    } else {
                        page.onResult(new Result<JsonResult>(3, false,
                                ResourceHelper2.getString("m4399_ope_pay_status_failed_details_e_data")));
                    }
                } else {
                    page.onResult(new Result<JsonResult>(3, false,
                            ResourceHelper2.getString("m4399_ope_pay_status_failed_coupon_money_abnormal")));
                }
            }
        });
    }

    /**
     * 支付页面构建参数
     */
    protected Map<String, String> buildParams() {
        return new HashMap<>();
    }

    /**
     * 根据订单数据启动支付
     */
    protected abstract void payWithOrder(FragmentActivity activity, JSONObject payInfo,
                                         ResponseCallback<PayStatus> page);

    /**
     * 处理支付结果
     */
    final void runAction(Result<?> result, ResponseCallback<PayStatus> page) {
        // The shared session gets the raw code and message, while the page receives a new
        // PayStatus from wrapResult rather than the session object.
        getOrderSession().setCode(result.getCode()).setDetails(result.getMessage());
        page.onResult(wrapResult(result));
        dismissLoading();
    }

    /**
     * 确认支付结果
     */
    protected final void submitOrder(final ResponseCallback<Void> page) {
        // The parser is chosen by channel; history is updated only after page has the parsed
        // result, and never on request failure.
        ApiRequest.get().setUrl(getOrderSession().buildInquiryUrl())
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.isSuccess()) {
                            // 取 data 信息
                            JSONObject json = result.getData().getData();
                            // The parser is chosen by the current order's channel id, and its
                            // Result is forwarded as it is.
                            Result<Void> res = PayStatusParser.parserFor(getOrder().getChannelId()).parseResult(json);
                            page.onResult(res);

                            updateStatus(res.getCode());
                        } else {
                            page.onResult(new Result<Void>(result));
                        }
                    }
                });
    }

    /**
     * 缓存最终支付结果
     */
    protected final void updateStatus(int statusCode) {
        // Records the code on the shared session, then syncs the current order's history entry
        // according to its status.
        getOrderSession().setCode(statusCode);
        reportOrderStatus(getOrder());
    }

    /**
     * 显示加载中对话框
     */
    protected final void showLoading(Activity activity) {
        // A dialog that is only hidden is shown again; the activity is used only when a new dialog
        // is created.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show3(activity,
                    ResourceHelper2.getString("m4399_ope_loading"));
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 反馈支付结果
     */
    final void deliverOrder(PayOrder order) {
        // Null orders are ignored. History is synced first, and the pay config receives the order
        // only for status 2 or 0 and only when a config is set.
        if (order != null) {
            reportOrderStatus(order);
            Logger.verbose("OrderDelivery: %s", getSdkInstance().getPayConfig());
            int code = order.getStatus();
            if (code == 2
                    || code == 0
                    ) {
                if (getSdkInstance().getPayConfig() != null) {
                    getSdkInstance().getPayConfig().deliver(order);
                }
            }
        }
    }

    private void reportOrderStatus(PayOrder order) {
        if (order != null) {
            OrderHistoryDb helper = getRechargeHelper();
            // Status 1 removes the entry by pay id, statuses 0, 2, 3 and 5 mark it as delivering,
            // and any other status leaves history unchanged.
            switch (order.getStatus()) {
                case 1:
                    helper.removeOrder(order.getPayId());
                    break;
                case 0:
                case 2:
                case 3:
                case 5:
                    helper.markDelivering(order);
                    break;
            }
        }
    }

    /**
     * These accessors read through the RechargeManager singleton on every call, so they always
     * reflect the order and session it holds at that moment.
     */
    protected final PayOrder getOrder() {
        return getSdkInstance().getOrder();
    }

    protected final RechargeManager getSdkInstance() {
        return RechargeManager.getInstance();
    }

    protected final PayStatus getOrderSession() {
        return getSdkInstance().getPayResult();
    }

    /**
     * Attaches a new PayStatus that carries the same code and message as details.
     */
    protected final Result<PayStatus> wrapResult(Result<?> result) {
        return new Result<PayStatus>(result,
                new PayStatus(result.getCode())
                        .setDetails(result.getMessage()));
    }

    protected final OrderHistoryDb getRechargeHelper() {
        return getSdkInstance().getRechargeSession();
    }

    /**
     * The Intent must be non-null. Its extras are sent as text, and String.valueOf gives "null"
     * when there are none. The action name and exception text go with them, then the stack trace
     * is printed.
     */
    protected final void logError(Exception e, Intent data, String name) {
        Bundle bundle = data.getExtras();

        // 结果数据日志上报
        ErrorReporter reporter = new ErrorReporter();
        reporter.withAction(name)
                .withParams(String.valueOf(bundle))
                .withErrorResponse(e.toString())
                .send();

        e.printStackTrace();
    }

    /**
     * 关闭加载中对话框
     */
    public final void dismissLoading() {
        // The reference is cleared only if dismiss succeeds. When dismiss throws, the exception is
        // swallowed and the dialog is kept for the next showLoading.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 校验订单号
     */
    protected Result<Void> verifyOrderNum(String orderNum) {
        // The default accepts any order number; override it to reject a number before any request
        // is sent.
        return Result.SUCCESS;
    }

    protected boolean hasOrderUrl(JSONObject json) {
        // Both "order" and "url" must be present and non-empty in the server data for payment to
        // go ahead.
        return new JsonChecker().requireNonEmpty("order")
                .requireNonEmpty("url").check(json);
    }
}
