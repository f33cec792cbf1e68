/*
 * Shows the confirm page for one pay channel: the channel model built in isReady supplies the
 * layout, the panel started in initViews, and the confirm button's text and action. The panel
 * reports back through onStatusChanged, which swaps the channel model and rebinds the button, and
 * through onResult, which records the chosen value and the failure flag. A confirm click runs the
 * model's action, and its result opens PayStatusFragment either at once or, if the fragment is not
 * resumed, on the next onResume. At level 0, while the pay code is still -1, back opens a retain
 * dialog.
 */
package cn.m4399.operate.recharge.pay;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.ChannelGroups;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayResultListener;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.RetainDialogs;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.recharge.paystatus.PayStatusFragment;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.AbsFragment;

public class PayConfirmFragment extends AbsPayFragment implements StatusCallback,
        PayResultListener {
    /**
     * Value written into the order's extra field. onResult overwrites it, and initViews fills it
     * from the order when it is still null.
     */
    private String selectedChannel;
    /**
     * Set when onResult reports no default use. From then on, onStatusChanged keeps
     * selectedChannel instead of asking RechargeManager for a new value.
     */
    boolean payFailed;
    boolean needRefresh;
    /**
     * Pay result that arrived while the fragment was not resumed; onResume shows it and then
     * clears it.
     */
    Result<PayStatus> pendingResult;

    public PayConfirmFragment() {
    }

    private void showPayResult(Result<PayStatus> payResult) {
        Bundle arguments = new Bundle();
        // The status page refreshes for legacy channels whatever the outcome, and for other
        // channels only after success.
        arguments.putBoolean("PayStatusFragment.KEY_NEED_REFRESH",
                ChannelGroups.isLegacyChannel(payInfo.getChannelId()) || payResult.isSuccess());
        showFragment(AbsFragment.newInstance(PayStatusFragment.class, arguments), false);
    }

    @Override
    public void onStatusChanged(String channelId, boolean refresh) {
        PayOrder order = RechargeManager.getInstance().getOrder();
        order.setChannelId(channelId);
        if (!payFailed) {
            selectedChannel = RechargeManager.getInstance().getChannelId(order.getChannelId());
        }
        // Channels for which isMtChannel is true get a null extra; all others get selectedChannel.
        order.setExtra(ChannelGroups.isMtChannel(channelId) ? null : selectedChannel);
        needRefresh = refresh;

        // Rebuilt with TYPE_CHANNEL even at level 1, so the confirm text and action rebound just
        // after follow the newly chosen channel.
        channelFragment = new PayFragmentFactory().createFragment(payInfo.getChannelId(),
                PayFragmentFactory.TYPE_CHANNEL);
        bindConfirmView();
    }

    @Override
    public void onResult(boolean useDefaultAmountCoupon, String couponId) {
        selectedChannel = couponId;
        if (!useDefaultAmountCoupon) {
            payFailed = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResult != null) {
            showPayResult(pendingResult);
            pendingResult = null;
        }
    }

    @Override
    protected int getLayoutId() {
        // With no channel model, the activity is finished with a broken-state message and 0 is
        // returned in place of a layout id.
        if (channelFragment == null) {
            RechargeManager.getInstance().finishActivity(getActivity(),
                    ResourceHelper2.getString("m4399_error_broken_state"));
            return 0;
        }
        return channelFragment.getLayoutId();
    }

    protected void bindConfirmView() {
        setTextRes(ResourceHelper2.getId("m4399_ope_pay_view_confirm_text"),
                channelFragment.getConfirmText());
        setOnClick(ResourceHelper2.getId("m4399_ope_pay_view_confirm_text"),
                new View.OnClickListener() {
                    long lastClickTime;

                    @Override
                    public void onClick(View v) {
                        // Clicks within 2000 ms of the previous click are ignored, and
                        // lastClickTime moves on every click. Clicks at 0, 1500 and 3000 ms
                        // therefore run only the first.
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastClickTime > 2000) {
                            channelFragment.getConfirmAction()
                                    .onConfirm((AbsActivity) getActivity(), payInfo,
                                            new ResponseCallback<PayStatus>() {
                                                @Override
                                                public void onResult(Result<PayStatus> result) {
                                                    Logger.verbose("*************: %s, fragment " +
                                                                    "resumed?",
                                                            result, isResumed());
                                                    // A result delivered while the fragment is not
                                                    // resumed is parked in pendingResult, and the status
                                                    // page is shown later from onResume.
                                                    if (isResumed()) {
                                                        showPayResult(result);
                                                    } else {
                                                        pendingResult = result;
                                                    }
                                                }
                                            });
                            ClickEventReporter.reportClick(114);
                        }
                        lastClickTime = now;
                    }
                });
    }

    @Override
    protected void initViews() {
        AbsActivity owner = (AbsActivity) getActivity();
        // The panel gets this fragment as both StatusCallback and PayResultListener, plus the
        // current refresh and failure flags.
        channelFragment.getInflator().startPayment(owner, rootView, needRefresh, payFailed, this,
                this);

        // Use default amount coupon id.
        if (selectedChannel == null) {
            // Filled only when neither onResult nor onStatusChanged has set a value yet.
            selectedChannel = RechargeManager.getInstance().getOrder().getExtra();
        }
        bindConfirmView();

        ClickEventReporter.reportClick(101);
    }

    @Override
    public boolean interceptBack() {
        // -1 is the code RechargeActivity writes on creation. Only that code at level 0 triggers
        // the retain dialog.
        int payResult = RechargeManager.getInstance().getPayResult().code;

        // 检测订单状态
        if (level == 0 && payResult == -1) {
            new RetainDialogs().showRetainDialog(getActivity(), new ResponseCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        // The activity finishes only when the dialog reports success. The back
                        // press is consumed either way, because true is returned at once.
                        finishActivity2();
                    }
                }
            });
            return true;
        }

        // Deeper levels and other pay codes fall through to the default back handling.
        return false;
    }
}
