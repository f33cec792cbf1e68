package cn.m4399.operate;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.recharge.history.OrderHistoryDb;
import cn.m4399.operate.recharge.history.OrderInquirer;
import cn.m4399.operate.recharge.paystatus.PayFollowUpApi;
import cn.m4399.operate.recharge.paystatus.PayStatusData;
import cn.m4399.operate.result.Result;

/**
 * What a recharge keeps between payments: the pay config, the user's coins and coupons, the pay
 * info, the tips and follow-ups of the result page, and the order history.
 */
class RechargeState {
    final PayTipsManager tipsManager = new PayTipsManager();
    final PayInfoManager payInfoManager = new PayInfoManager();
    final PayAmountProvider amountInfo = new PayAmountProvider();
    final PayFollowUpApi followUpApi = new PayFollowUpApi();
    final CouponManager couponManager = new CouponManager();
    final OrderInquirer orderInquirer = new OrderInquirer();
    final Map<String, String> extras = new HashMap<>();
    OrderHistoryDb historyDb;
    private final PayConfigLoader configLoader = new PayConfigLoader();

    boolean isConfigLoaded() {
        return configLoader.payConfig != null;
    }

    void loadPayConfig(ResponseCallback<PayConfig> callback) {
        configLoader.load(callback);
    }

    PayConfig getPayConfig() {
        return configLoader.payConfig;
    }

    /**
     * Loads what the pay screen shows for the user: the coin balance (which may ask for a
     * captcha), then the coupons and the pay info for the order's money. Code 0 lets the
     * recharge go on.
     */
    void checkAccount(final Activity activity, final OperateErrorCallback callback) {
        openHistory();
        final int money = RechargeManager.getInstance().getOrder().getMoney();
        amountInfo.queryAmount(activity, new ResponseCallback<Double>() {
            @Override
            public void onResult(final Result<Double> amount) {
                if (!amount.isSuccess()) {
                    callback.onError(amount.getCode(), amount.getMessage());
                    return;
                }
                couponManager.fetchCoupons(money, new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> coupons) {
                        payInfoManager.requestPayInfo(money, new ResponseCallback<PayInfoResponse>() {
                            @Override
                            public void onResult(Result<PayInfoResponse> info) {
                                callback.onError(0, amount.getMessage());
                            }
                        });
                    }
                });
            }
        });
    }

    void setFilter(OperateFacade2.Filter filter) {
        orderInquirer.setFilter(filter);
    }

    /**
     * The listener hears once the result page's follow-up content has been fetched.
     */
    void setStateListener(final OperateErrorCallback listener) {
        followUpApi.requestFollowUp(new ResponseCallback<PayStatusData>() {
            @Override
            public void onResult(Result<PayStatusData> result) {
                listener.onError(result.isSuccess() ? 0 : result.getCode(), result.getMessage());
            }
        });
    }

    void setExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Run after each SDK init: drops the cached balance and tips, opens the history and follows
     * its pending orders.
     */
    void reset() {
        amountInfo.clearCache();
        tipsManager.clear();
        followUpApi.clearFollowUp();
        synchronized (this) {
            historyDb = null;
        }
        openHistory();
        OrderInquirer.loadPendingOrders();
    }

    /**
     * The history opens on init, or on the first recharge when init did not run (cloud pay).
     */
    private synchronized void openHistory() {
        if (historyDb == null) {
            historyDb = new OrderHistoryDb();
        }
    }
}
