package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the channel list. The WeChat channels ("54", "55") share one row; its first leaf is
 * the one that pays.
 */
public class ChannelRank {
    public final String name;
    public final String url;
    public final String tag;
    public final boolean inMtState;
    public boolean isDefault;
    final List<String> leaves = new ArrayList<>();

    ChannelRank(PayChannel channel) {
        name = channel.shortName;
        url = channel.iconUrl;
        tag = channel.intro;
        inMtState = channel.inMaintenance;
        leaves.add(channel.id);
    }

    public String getFirstLeaf() {
        return leaves.get(0);
    }

    public boolean isLeafSupported(String code) {
        return leaves.contains(code);
    }

    /**
     * Payable: not maintained, the order's money fits, and no coupon is chosen for a card channel.
     */
    public boolean isSupported() {
        PayOrder order = RechargeManager.getInstance().getOrder();
        String leaf = getFirstLeaf();
        return !inMtState && order != null && order.supportsChannel(leaf)
                && !(ChannelGroups.isMtChannel(leaf) && order.hasCoupon());
    }
}
