/*
 * A grid adapter for share channels that passes the grid, the channel list, the item holder class
 * and the item layout unchanged to CheckableGridAdapter, which does all the binding and view
 * handling.
 */
package cn.m4399.operate.main.share;

import android.widget.AbsListView;

import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.BindableItem;

import java.util.List;

class ShareChannelAdapter extends CheckableGridAdapter<ShareHelper.ShareChannel> {
    ShareChannelAdapter(
            AbsListView absListView,
            List<ShareHelper.ShareChannel> channelList,
            Class<? extends BindableItem<ShareHelper.ShareChannel>> itemClass,
            int viewLayoutId) {
        super(absListView, channelList, itemClass, viewLayoutId);
    }
}
