/*
 * Base for pay fragments: isReady reads the current order from RechargeManager and the level from
 * the arguments, then builds the channel model through PayFragmentFactory. It reports ready only
 * when the order, the arguments and the model are all present.
 */
package cn.m4399.operate.recharge.pay;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.component.OperateBaseFragment;

public abstract class AbsPayFragment extends OperateBaseFragment {
    public final static String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    PayOrder payInfo;
    ChannelModel channelFragment;
    int level;

    @Override
    protected boolean isReady() {
        payInfo = RechargeManager.getInstance().getOrder();
        boolean ready = payInfo != null && getArguments() != null;

        if (ready) {
            // A missing key gives 0. createFragment treats 0 as the channel table and any other
            // value as the card table.
            level = getArguments().getInt(KEY_FRAGMENT_LEVEL, 0);
            ready = (channelFragment = new PayFragmentFactory().createFragment(payInfo.getChannelId(), level)) != null;
        }

        return ready;
    }
}
