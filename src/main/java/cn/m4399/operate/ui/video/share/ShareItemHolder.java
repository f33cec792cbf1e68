/*
 * Shows one share target in a list row: setupView looks up the icon, title and label views by
 * resource name, and bindData later fills them from a ShareItem that holds a display name and a
 * drawable id.
 */
package cn.m4399.operate.ui.video.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.ResourceIds;

class ShareItemHolder extends BindableItem<ShareItemHolder.ShareItem> {
    private ImageView iconView;
    private TextView titleView;
    private TextView labelView;

    @Override
    protected void bindData(int position, ShareItem item) {
        iconView.setImageResource(item.iconRes);
        titleView.setText(item.name);
        // The label is shown only for the item whose name equals the localized game-store string
        // and is GONE for the rest, so it takes no row space; a null name would throw here.
        labelView.setVisibility(
                item.name.equals(ResourceIds.getString(ResourceIds.getStringId("m4399_ope_share_game_store")))
                        ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setupView(View rootView) {
        iconView = rootView.findViewById(ResourceIds.getViewId("m4399_ope_share_item_iv"));
        titleView = rootView.findViewById(ResourceIds.getViewId("m4399_ope_share_item_tv"));
        labelView = rootView.findViewById(ResourceIds.getViewId("m4399_ope_share_item_tv_label"));
    }

    static class ShareItem {
        String name;
        int iconRes;

        ShareItem(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
    }
}
