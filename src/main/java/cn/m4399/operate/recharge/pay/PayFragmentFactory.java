/*
 * Maps a pay channel id to the ChannelModel subclass that drives its confirm page, using one table
 * for the channel step and another for the card step. createFragment instantiates the looked-up
 * class through Instantiator and stamps the channel id on it. Each nested model fills in its
 * layout, panel, button text and confirm action in its constructor. The card and next-step
 * variants replace parts of what ChannelFragment sets.
 */
package cn.m4399.operate.recharge.pay;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.m4399.operate.CardPayPage;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.CouponPayPanel;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.AbsFragment;

public class PayFragmentFactory {
    public static final int TYPE_CHANNEL = 0;
    public static final int TYPE_CARD = 1;

    /**
     * Ids 222 and 160 appear in both tables. The channel step shows a next-step button for them,
     * and the card step shows the card form.
     */
    static final private ChannelMap CHANNEL_FRAGMENTS = new ChannelMap()
            .with("0", ChannelFragment.class)
            .with("39", ChannelFragment.class)
            .with("54", ChannelFragment.class)
            .with("55", ChannelFragment.class)
            .with("77", ChannelFragment.class)
            .with("126", ChannelFragment.class)
            .with("136", ChannelFragment.class)
            .with("222", NextStepChannelFragment.class)
            .with("160", NextStepChannelFragment.class);

    static final private ChannelMap CARD_FRAGMENTS = new ChannelMap()
            .with("222", CardChannelFragment.class)
            .with("160", CardChannelFragment.class);

    @Nullable
    public ChannelModel createFragment(String channelId, int fragmentType) {
        // Any type other than TYPE_CHANNEL picks the card table. For example, type 1 with id "39"
        // finds no entry and passes null to Instantiator.
        ChannelMap channels = (fragmentType == TYPE_CHANNEL) ? CHANNEL_FRAGMENTS
                : CARD_FRAGMENTS;
        ChannelModel payFragment = Instantiator.newInstance(channels.getOrElse(channelId, null));
        // The channel id is set only on a real instance; AbsPayFragment.isReady treats a null
        // result as not ready.
        if (payFragment != null) {
            payFragment.setChannelId(channelId);
        }

        return payFragment;
    }

    /**
     * Narrows the return type of with so entries can be chained into a ChannelMap inside the
     * static initializers.
     */
    static private class ChannelMap extends Params<String,
            Class<? extends ChannelModel>> {
        @Override
        public ChannelMap with(String key, Class<? extends ChannelModel> value) {
            super.with(key, value);

            return this;
        }
    }

    /**
     * Pay channel fragment with amount coupon panel.
     */
    private static class ChannelFragment extends ChannelModel {
        public ChannelFragment() {
            layoutId = ResourceHelper2.getLayout("m4399_ope_pay_channel_fragment");
            inflator = new CouponPayPanel();
            confirmText = ResourceHelper2.getString("m4399_ope_pay_now");
            confirmAction = new ConfirmAction() {
                @Override
                public void onConfirm(AbsActivity activity, PayOrder payInfo,
                            ResponseCallback<PayStatus> callback) {
                    pay(activity, payInfo, callback);
                }
            };
        }

        /**
         * The channel's own pay implementation runs only when checkBrokenState returns false. Card
         * submits also come through here.
         */
        protected final void pay(AbsActivity activity, PayOrder payInfo,
                                   ResponseCallback<PayStatus> callback) {
            // When checkBrokenState returns true, the channel's pay implementation is not called
            // and the callback is not invoked here.
            if (!RechargeManager.getInstance().checkBrokenState(activity)) {
                getPayImpl().pay(activity, payInfo, callback);
            }
        }
    }

    /**
     * Pay channel whose confirm action opens PayConfirmFragment as the next step.
     */
    private static class NextStepChannelFragment extends ChannelFragment {
        /**
         * Keeps ChannelFragment's layout and coupon panel but replaces the button text and the
         * confirm action.
         */
        public NextStepChannelFragment() {
            confirmText = ResourceHelper2.getString("m4399_ope_pay_next_step");
            confirmAction = new ConfirmAction() {
                @Override
                public void onConfirm(AbsActivity activity, PayOrder payInfo,
                                                ResponseCallback<PayStatus> callback) {
                    Bundle arguments = new Bundle();
                    // Level 1 makes the new PayConfirmFragment build its model from the card table
                    // and skip the retain dialog on back.
                    arguments.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, 1);
                    AbsFragment nextFragment =
                            AbsFragment.newInstance(PayConfirmFragment.class, arguments);
                    // When the next fragment cannot be created, the whole activity is finished
                    // with a channel-create error message.
                    if (nextFragment == null) {
                        RechargeManager.getInstance().finishActivity(activity,
                                ResourceHelper2.getString("m4399_ope_pay_channel_create_error"));
                    } else {
                        activity.showFragment(nextFragment, true);
                    }
                }
            };
        }
    }

    /**
     * Pay channel fragment using a card pay page as both the layout inflator and the confirm
     * action.
     */
    private static class CardChannelFragment extends ChannelFragment {
        public CardChannelFragment() {
            layoutId = ResourceHelper2.getLayout("m4399_ope_pay_card_fragment");
            // The same CardPayPage object serves as both the inflator and the confirm action, so
            // the form it builds is the one that gets submitted. Submission goes through pay,
            // which applies the broken-state check first.
            CardPayPage cardPayPage = new CardPayPage() {
                @Override
                public void submitCardPay(AbsActivity activity, PayOrder payInfo,
                                          ResponseCallback<PayStatus> callback) {
                    pay(activity, payInfo, callback);
                }
            };
            inflator = cardPayPage;
            confirmText = ResourceHelper2.getString("m4399_ope_pay_confirm");
            confirmAction = cardPayPage;
        }
    }
}
