/*
 * Runs one recharge at a time for the whole process through a single shared instance. recharge
 * loads the pay config if needed, then doRecharge builds the order and requests the pay index.
 * startRechargeChecked then checks state, account and white list, and startPayment picks a channel
 * and opens RechargeActivity. The recharging flag and rechargeCallback are shared state:
 * notifyResult, finishRecharge and cancelRecharge each deliver at most one result, clear the
 * callback and drop the flag. Because of this, a call made while a recharge is running is refused.
 * order, payResult and the parts of rechargeState are exposed through getters.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.history.OrderHistoryDb;
import cn.m4399.operate.recharge.history.OrderInquirer;
import cn.m4399.operate.recharge.paystatus.PayFollowUpApi;
import cn.m4399.operate.recharge.pay.PayConfirmFragment;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.ProgressDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The manager of recharging process. */
public class RechargeManager {
    /**
     * Set as payResult's code when the payment activity is launched; the timeout in startPayment
     * treats a payResult still holding this code after 2000 ms as a failed start.
     */
    public static final int STATUS_PROCESSING = -2;
    public static final int STATUS_UNKNOWN = -1;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one recharge state.
     */
    private static final RechargeManager INSTANCE = new RechargeManager();

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread;
     * removeCallbacksAndMessages(null) clears every pending post on this handler, not just the
     * timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RechargeState rechargeState = new RechargeState();
    /**
     * Set in doRecharge and set to null right after its one delivery, so a later notifyResult or
     * finishRecharge cannot call it again.
     */
    private OperateSdk4.ResultCallback rechargeCallback;
    private boolean cloudPayEnabled;
    private PayOrder order;
    private PayStatus payResult;
    private final ScoreConfig scoreConfig = new ScoreConfig();
    /**
     * True from doRecharge until a result is delivered; recharge and cloudRecharge read it to
     * refuse repeat calls, and notifyResult and finishRecharge do nothing while it is false.
     */
    private boolean recharging;

    final VirtualRechargeChecker notifier = new VirtualRechargeChecker();

    private RechargeManager() {
    }

    /**
     * Reached only after startRechargeChecked passes. It fixes the channel and extra on the order,
     * clears old tips, marks payResult as processing, launches the activity and arms the start
     * timeout.
     */
    private void startPayment(Activity activity) {
        String channel = findAvailableChannel();

        // No channel accepted by the order means the recharge cannot continue, so payResult gets
        // code 5 and finishRecharge reports it through the callback.
        if (channel == null) {
            // Fatal error: all the requested channels are not supported by the sdk.
            payResult = new PayStatus(5)
                    .setDetails(ResourceHelper.getResId(
                            "m4399_ope_pay_error_no_available_channel"));
            finishRecharge();
            return;
        }
        order.setChannelId(channel);
        // The extra is the first usable coupon id from getChannelId, or "" in the cases that
        // method filters out.
        order.setExtra(getChannelId(channel));
        rechargeState.tipsManager.clear();

        // Start the payment activity, in which the payment will be processed.
        payResult = new PayStatus(RechargeManager.STATUS_PROCESSING)
                .setDetails(ResourceHelper.getResId(
                        "m4399_ope_pay_status_processing_details"))
                .setTip(ResourceHelper.getResId(
                        "m4399_ope_pay_status_processing_tips"));

        AbsActivity.builder(activity, RechargeActivity.class).setEntryFragment(PayConfirmFragment.class)
                .start();

        // Process timeout.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (payResult != null && payResult.code == RechargeManager.STATUS_PROCESSING) {
                    notifyResult(new Result<Void>(5, false,
                            ResourceHelper.getResId("m4399_ope_pay_error_activity_not_start")));
                    mainHandler.removeCallbacksAndMessages(null);
                }
            }
        }, 2000);
    }

    /**
     * The dialog is dismissed on every exit path, but only while the activity is alive, so a
     * destroyed activity's dialog is never touched.
     */
    private void startRechargeChecked(Activity activity, ProgressDialog dialog) {
        if (isStateBroken()) {
            if (AppCheck.isActivityAlive(activity)) {
                dialog.dismiss();
            }
            notifyResult(new Result<Void>(5, false,
                    ResourceHelper.getResId("m4399_error_broken_state")));
            return;
        }

        // The account check reports through onError, and code 0 is treated as a pass. Any other
        // code is sent back as a code 5 failure with the given message.
        rechargeState.checkAccount(activity, new OperateErrorCallback() {
            @Override
            public void onError(int code, @androidx.annotation.Nullable String message) {
                if (code == 0) {
                    // The white-list result decides the last step: success opens the payment, and
                    // failure reports code 5 with the check's message.
                    notifier.checkWhiteList(new ResponseCallback<Boolean>() {
                        @Override
                        public void onResult(Result<Boolean> status) {
                            if (AppCheck.isActivityAlive(activity)) {
                                dialog.dismiss();
                            }
                            if (status.isSuccess()) {
                                startPayment(activity);
                            } else {
                                notifyResult(
                                        new Result<Void>(5, false, status.getMessage()));
                            }

                        }
                    });
                } else {
                    if (AppCheck.isActivityAlive(activity)) {
                        dialog.dismiss();
                    }
                    notifyResult(new Result<Void>(5, false, message));
                }
            }
        });
    }

    /**
     * A null status or a missing key counts as false; only the value 1 counts as true, so
     * {"yun_game":2} returns false.
     */
    private boolean isYunGame(JSONObject status) {
        return status != null && status.optInt("yun_game", 0) == 1;
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    private void doRecharge(final Activity activity, final ProgressDialog dialog, PayOrder2 rechargeOrder,
            final OperateSdk4.ResultCallback callback) {
        // A fresh order is built for each call, and the stored extras are copied into it before
        // any remote call. recharging is set before the async request so that a second recharge
        // call is refused at once.
        order = PayOrder.create(rechargeOrder);
        order.extraParams.putAll(rechargeState.extras);
        rechargeCallback = callback;
        recharging = true;

        // 处理选中渠道
        ChannelPrefs.refreshChannel(this.getSdkConfig());

        // PayChecker gates the remote request. When it refuses, this method only dismisses the
        // dialog.
        if (new PayChecker().check(rechargeOrder, this.getSdkConfig(), activity)) {
            order.setCurrency(this.getSdkConfig().currency);
            new PayIndexRequest().requestPayIndex(rechargeOrder, new ResponseCallback<JsonResult>() {
                @Override
                public void onResult(final Result<JsonResult> res) {
                    // In cloud mode, the pay index response code is not examined at all.
                    if (OperateSdk4.getInstance().getAccountCallback().isForCloud()) {
                        startRechargeChecked(activity, dialog);
                        return;
                    }

                    final int code = res.getCode();
                    // Code 200 either forwards the order to CloudPayHandler, when the response
                    // data has yun_game 1, or continues locally.
                    if (code == 200) {
                        // 远程云平台发起的支付
                        if (isYunGame(res.getData().getData())) {
                            dialog.dismiss();
                            new CloudPayHandler(callback).forwardPay(rechargeOrder);
                            return;
                        }
                        startRechargeChecked(activity, dialog);
                    } else if (code == 11320 || code == 11321) {
                        dialog.dismiss();
                        new ExitPopupController().showFromJson(activity, res.getData().getData(),
                                new ResponseCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> status) {
                                        if (status.isSuccess()) {
                                            startRechargeChecked(activity, dialog);
                                        } else {
                                            notifyResult(new Result<Void>(code, false,
                                                    status.getMessage()));
                                        }
                                    }
                                });
                    } else if (code == 11323) {
                        dialog.dismiss();
                        new ExitPopupController().showConfirm(activity, res.getData().getData(),
                                new ResponseCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> status) {
                                        if (!status.isSuccess()) {
                                            notifyResult(new Result<Void>(code, false,
                                                    res.getMessage()));
                                        }
                                    }
                                });
                    } else {
                        dialog.dismiss();
                        AccountFacade.handleLoginError(activity, code, res.getMessage());
                        // Every other code fails the recharge, except 58, which is reported as
                        // success. For example, code 58 calls the callback with (true, 58,
                        // message).
                        notifyResult(new Result<Void>(code, code == 58, res.getMessage()));
                    }
                }
            });
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Tries the remembered latest channel first, if the SDK supports it and the order accepts it.
     * Otherwise it takes the first sorted channel the order accepts. get(0) needs a non-empty
     * sorted list; an empty list throws IndexOutOfBoundsException.
     */
    private String findAvailableChannel() {
        List<PayChannel> sortedChannels = getSdkConfig().getSortedChannels();
        String latest = ChannelPrefs.getLatestChannel(sortedChannels.get(0).id);

        if (ChannelGroups.isSupportedChannel(latest) && order.supportsChannel(latest)) {
            return latest;
        }

        for (PayChannel payChannel : sortedChannels) {
            if (order.supportsChannel(payChannel.id)) {
                return payChannel.id;
            }
        }
        return null;
    }

    public PayConfig getSdkConfig() {
        return rechargeState.getPayConfig();
    }

    /**
     * Returns "" when recharge is unavailable, when the channel is an Mt channel, or when no
     * usable coupon exists. In every other case it returns the first usable coupon's id.
     */
    public String getChannelId(String channel) {
        if (isRechargeUnavailable()) {
            return "";
        }

        if (ChannelGroups.isMtChannel(channel)) {
            return "";
        }
        List<Coupon> channelList = getChannelList();
        return channelList.size() > 0 ? channelList.get(0).id : "";
    }

    /**
     * Recharge: query the pay config and pay index from remote, then start the recharge activity
     * with proper channels shown.
     *
     * @param activity The activity starting the recharge
     * @param callback The callback for notifying the recharge result
     */
    public void recharge(final Activity activity, PayOrder2 rechargeOrder, OperateSdk4.ResultCallback callback) {
        Logger.verbose("*****************: %s, %s", recharging, rechargeOrder);

        if (null == callback) {
            Logger.debug("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        }

        // The repeat-call error goes straight to the new callback, and the running recharge's
        // callback is left untouched.
        if (recharging) {
            callback.onResult(false, 5, ResourceHelper.getString(
                    ResourceHelper.getResId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        // The loading dialog shown here is handed down and dismissed further along the config, pay
        // index or check steps.
        prepareRecharge(activity,
                ProgressDialog.show3(activity, ResourceHelper.getResId("m4399_ope_loading")), rechargeOrder,
                callback);
    }

    void prepareRecharge(final Activity activity, final ProgressDialog dialog, final PayOrder2 rechargeOrder,
            final OperateSdk4.ResultCallback callback) {
        Logger.verbose("----------: prepareRecharge: %s", rechargeOrder);

        // Once the config has loaded, later recharges skip the remote load.
        if (rechargeState.isConfigLoaded()) {
            doRecharge(activity, dialog, rechargeOrder, callback);
            return;
        }

        rechargeState.loadPayConfig(new ResponseCallback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    doRecharge(activity, dialog, rechargeOrder, callback);
                } else {
                    dialog.dismiss();
                    // A failed config load is reported directly through the callback rather than
                    // through notifyResult, because recharging is not yet set at this point.
                    callback.onResult(false, 5, result.getMessage());
                }
            }
        });
    }

    /**
     * Applies the same null-callback and repeat-call guards as recharge. It then hands the
     * arguments to CloudPayHandler without touching order, recharging or rechargeCallback here.
     */
    public void cloudRecharge(Activity activity, Map<String, String> args, OperateSdk4.ResultCallback callback) {
        Logger.verbose("*******-------####: on going? %s, cloud pay args: %s", recharging, args);

        if (null == callback) {
            Logger.debug("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        }

        if (recharging) {
            callback.onResult(false, 5, ResourceHelper.getString(
                    ResourceHelper.getResId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        new CloudPayHandler(callback).handleCloudPay(activity, args);
    }

    /**
     * Shows the message resource as a toast, then reports it as a code 3 failure. The activity is
     * finished only if its context is still alive.
     */
    public void finishActivity(FragmentActivity activity, int message) {
        AppNavigator.showToast(message);
        notifyResult(new Result<Void>(3, false, message));
        if (AppCheck.isContextAlive(activity)) {
            activity.finish();
        }
    }

    public void setFilter(@androidx.annotation.NonNull OperateFacade2.Filter filter) {
        rechargeState.setFilter(filter);
    }

    /**
     * Synchronized with finishRecharge, so two results racing from different threads still reach
     * the callback at most once. For example, a second call after the first finds recharging false
     * and returns.
     */
    synchronized void notifyResult(Result<Void> status) {
        Logger.verbose("+++++++++++++++++>>>>>: %s, %s, %s", recharging, order, status,
                rechargeCallback == null);

        if (recharging) {
            if (null != rechargeCallback) {
                rechargeCallback.onResult(status.isSuccess(), status.getCode(), status.getMessage());
                rechargeCallback = null;
            }
            recharging = false;
        }
    }

    public void setStateListener(OperateErrorCallback listener) {
        rechargeState.setStateListener(listener);
    }

    public void setExtra(String key, String value) {
        rechargeState.setExtra(key, value);
    }

    public void setCloudPayEnabled(boolean enabled) {
        cloudPayEnabled = enabled;
    }

    /**
     * Builds the error text from resources when the app context exists and uses a literal
     * otherwise. It stores that text in payResult with code 5, finishes the activity and returns
     * true.
     */
    public boolean checkBrokenState(FragmentActivity activity) {
        if (isStateBroken()) {
            Context context = OperateSdk2.getAppContext();
            String err = "4399 Operate sdk: state broken";
            if (context != null) {
                err = context.getString(ResourceHelper.getResId("m4399_error_broken_state"));
            }
            AppNavigator.showToastText(err);

            payResult = new PayStatus(5).setDetails(err);
            if (AppCheck.isContextAlive(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * The state counts as broken if any one holds: the SDK context is not ready, no order exists,
     * the user is invalid, or the pay config is not loaded. After cancelRecharge clears the order,
     * this returns true.
     */
    public boolean isStateBroken() {
        SdkCore core = SdkCore.getInstance();
        if (!core.isContextReady() || null == this.order || !core.getUser().isValid()
                || !rechargeState.isConfigLoaded()) {
            return true;
        }
        return false;
    }

    public PayInfoManager getPayHelper() {
        return rechargeState.payInfoManager;
    }

    public double getAmount() {
        return rechargeState.amountInfo.getAmount();
    }

    public ScoreConfig getScoreConfig() {
        return scoreConfig;
    }

    public PayOrder getOrder() {
        return order;
    }

    /**
     * When no result is stored, it returns a fresh code 9 status each call without storing it, so
     * callers never get null.
     */
    public PayStatus getPayResult() {
        return payResult == null ? new PayStatus(9).setDetails(
                ResourceHelper.getResId("m4399_ope_pay_status_failed_details_null")) : payResult;
    }

    public PayTipsManager getRechargeStatus() {
        return rechargeState.tipsManager;
    }

    public PayFollowUpApi getPayInfo() {
        return rechargeState.followUpApi;
    }

    /**
     * While recharging, payResult and order must be non-null, since both are read without null
     * checks. A failed result for a reportable order is written to the order history, and a
     * successful one saves its channel as the latest.
     */
    public synchronized void finishRecharge() {
        Logger.verbose("*****************>>>>>: %s, %s, %s, %s", recharging, order, payResult,
                rechargeCallback == null);

        if (recharging) {
            if (!payResult.isSuccess() && order.shouldReport()) {
                getOrder().getHistory().record(order.getPayId(), order.getTradeId(),
                        order.getMoney());
            }
            if (payResult.isSuccess()) {
                ChannelPrefs.saveLatestChannel(order.getChannelId());
            }
            if (null != rechargeCallback) {
                rechargeCallback.onResult(payResult.isSuccess(), payResult.code, payResult.details);
                rechargeCallback = null;
            }
            recharging = false;
        }
    }

    public boolean isCloudPay() {
        return cloudPayEnabled;
    }

    public List<Coupon> getChannels() {
        return rechargeState.couponManager.couponList.unusableCoupons;
    }

    /**
     * Reads historyDb while holding rechargeState's monitor, so the read waits for any other code
     * synchronized on the same object.
     */
    public OrderHistoryDb getRechargeSession() {
        synchronized (rechargeState) {
            return rechargeState.historyDb;
        }
    }

    public CouponManager getSessionData() {
        return rechargeState.couponManager;
    }

    public List<Coupon> getChannelList() {
        return rechargeState.couponManager.couponList.usableCoupons;
    }

    public CouponManager getSessionInfo() {
        return rechargeState.couponManager;
    }

    public OrderInquirer getPayConfig() {
        return rechargeState.orderInquirer;
    }

    /**
     * Delivers a code 1 cancel result through finishRecharge, then drops payResult and order. This
     * makes getPayResult fall back to code 9 and isStateBroken return true until the next
     * recharge.
     */
    public void cancelRecharge() {
        if (recharging) {
            payResult = new PayStatus(1).setDetails(
                    ResourceHelper.getResId("m4399_ope_pay_status_cancelled_details"));
            finishRecharge();

            recharging = false;
            payResult = null;
            order = null;
        }
    }

    public void reset() {
        rechargeState.reset();
    }

    /**
     * True only when the config's bzTestSwitched flag is on and the notifier reports the user as
     * white-listed.
     */
    public boolean isRechargeUnavailable() {
        return getSdkConfig().bzTestSwitched && notifier.isWhiteListed();
    }
}
