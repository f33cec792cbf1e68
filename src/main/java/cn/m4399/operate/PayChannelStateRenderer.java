package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

class PayChannelStateRenderer {

    private void showNoticeState(FrameLayout container) {
        // Each show method clears the container and makes it visible, so only one state view is
        // shown at a time.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        View.inflate(container.getContext(),
                ResourceHelper2.getLayoutId("m4399_ope_pay_channel_state_text_3"),
                container);
    }

    private void showStateResId(FrameLayout container, int text) {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        View stateView = View.inflate(container.getContext(),
                ResourceHelper2.getLayoutId("m4399_ope_pay_channel_state_text_1"),
                container);
        TextView tvLabel = stateView.findViewById(ResourceHelper2.getId("m4399_ope_pay_channel_label_text"));
        tvLabel.setText(text);
    }

    private void showStateText(FrameLayout container, String text) {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        View stateView = View.inflate(container.getContext(),
                ResourceHelper2.getLayoutId("m4399_ope_pay_channel_state_text_2"),
                container);
        TextView tvLabel = stateView.findViewById(ResourceHelper2.getId("m4399_ope_pay_channel_label_text"));
        tvLabel.setText(text);
    }

    private boolean isCouponUsable(String leafChannel) {
        RechargeManager manager = RechargeManager.getInstance();
        // A coupon counts as usable only for a channel that is not an MT channel, and only while
        // the channel list is not empty.
        return !ChannelGroups.isMtChannel(leafChannel) && manager.getChannelList().size() > 0;
    }

    void render(FrameLayout container, ChannelRank rank) {
        boolean hasState = false;

        String leafChannel = rank.getFirstLeaf();
        // The channel is maintained, it can't be paid.
        if (rank.inMtState) {
            showStateResId(container, ResourceHelper2.getStringId("m4399_ope_pay_channel_state_maintained"));
            hasState = true;
        }
        // The channel is not maintained.
        else {
            boolean MTCoupon = ChannelGroups.isMtChannel(leafChannel);
            if (!rank.isSupported()) {
                boolean couponUsable = isCouponUsable(leafChannel);
                PayOrder order = RechargeManager.getInstance().getOrder();
                boolean couponSupported = null != order && order.supportsChannel(leafChannel);
                // When the order supports the channel and the coupon is usable, no state is drawn.
                // hasState is still set, so the container is cleared and hidden but keeps its space.
                if (couponSupported) {
                    // Inapplicable.
                    if (!couponUsable) {
                        showStateResId(container, ResourceHelper2.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
                    } else {
                        container.removeAllViews();
                        container.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Not supported by the order.
                    showStateResId(container, ResourceHelper2.getStringId("m4399_ope_pay_channel_state_money_inapplicable"));
                }
                // An unsupported channel never falls through to the notice below.
                hasState = true;
            } else {
                if (MTCoupon) {
                    showStateResId(container, ResourceHelper2.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
                    hasState = true;
                }

                // The configured tag is shown only when no coupon state was drawn.
                if (!hasState && !TextUtils.isEmpty(rank.tag)) {
                    // Show the tag configured for the pay channel.
                    showStateText(container, rank.tag);
                    hasState = true;
                }
            }
        }

        // No state shown for the channel.
        if (!hasState) {
            // The channel matches the stored latest channel.
            boolean isLastChannel = TextUtils.equals(ChannelPrefs.getLatestChannel(""), leafChannel);
            if (isLastChannel) {
                showNoticeState(container);
            } else {
                // Hide the state layout but keep its space.
                container.setVisibility(View.INVISIBLE);
            }
        }
    }
}
