/*
 * Binds one share channel into a list item: setupView looks up the icon and name views in the item
 * layout, and bindData later fills them from the channel's iconRes and name, so setupView must run
 * first.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.main.share.ShareHelper.ShareChannel;

/**
 * Item holder for a share channel.
 */
class ShareChannelHolder extends BindableItem<ShareChannel> {
    private ImageView iconView;
    private TextView nameView;

    @Override
    protected void bindData(int pos, ShareChannel data) {
        iconView.setImageResource(data.iconRes);
        nameView.setText(data.name);
    }

    @Override
    protected void setupView(View rootView) {
        iconView = rootView.findViewById(ResourceHelper2.getId("m4399_ope_share_item_iv"));
        nameView = rootView.findViewById(ResourceHelper2.getId("m4399_ope_share_item_tv"));
    }
}
