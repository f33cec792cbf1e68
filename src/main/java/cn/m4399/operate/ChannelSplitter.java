package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the channel rows and splits them into the first perm_num shown at once and the hidden
 * rest; the row of the chosen channel is always shown.
 */
public class ChannelSplitter {
    public final List<ChannelRank> hiddenChannels = new ArrayList<>();
    private final List<ChannelRank> ranks = new ArrayList<>();

    /**
     * Turns the sorted pay channels into rows, with "54" and "55" sharing the row of whichever is
     * sorted first, and marks the row holding the given code as the default. split then returns
     * the rows to show and collects the rest in hiddenChannels.
     */
    public ChannelSplitter(String code) {
        ChannelRank wechat = null;
        for (PayChannel channel : RechargeManager.getInstance().getSdkConfig().getSortedChannels()) {
            boolean isWechat = "54".equals(channel.id) || "55".equals(channel.id);
            // A later WeChat channel becomes a further leaf of the first one's row, so that row's
            // first leaf stays the one sorted first.
            if (isWechat && wechat != null) {
                wechat.leaves.add(channel.id);
                continue;
            }
            ChannelRank rank = new ChannelRank(channel);
            if (isWechat) {
                wechat = rank;
            }
            ranks.add(rank);
        }
        for (ChannelRank rank : ranks) {
            rank.isDefault = rank.isLeafSupported(code);
        }
    }

    public List<ChannelRank> split(boolean expanded) {
        // Cleared on each call, so hiddenChannels holds only the rest of the latest split; an
        // expanded split leaves it empty.
        hiddenChannels.clear();
        if (expanded) {
            return new ArrayList<>(ranks);
        }
        int permNum = RechargeManager.getInstance().getSdkConfig().getVersion();
        List<ChannelRank> shown = new ArrayList<>();
        for (ChannelRank rank : ranks) {
            // With permNum 3 and the default row at index 5, rows 0 to 2 and row 5 are shown, and
            // rows 3 and 4 are hidden.
            if (shown.size() < permNum || rank.isDefault) {
                shown.add(rank);
            } else {
                hiddenChannels.add(rank);
            }
        }
        return shown;
    }
}
