/*
 * Binds one JSON entry to a list row showing an icon, an optional corner badge and a title;
 * setupView must find the views before bindData fills them.
 */
package cn.m4399.operate;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VipUpgradeItemHolder extends BindableItem<JSONObject> {

    private TextView cornerView;
    private TextView descView;
    private NetworkImageView thumbnail;

    @Override
    protected void bindData(int index, JSONObject data) {
        thumbnail.loadUrl(data.optString("icon"));
        // optString gives an empty string for a missing key, so a missing corner_mark hides the
        // badge; both branches set visibility, so a rebound row shows its current item's state.
        if (TextUtils.isEmpty(data.optString("corner_mark"))) {
            cornerView.setVisibility(View.GONE);
        } else {
            cornerView.setText(data.optString("corner_mark"));
            cornerView.setVisibility(View.VISIBLE);
        }

        descView.setText(data.optString("title"));
    }

    @Override
    protected void setupView(View host) {
        thumbnail = host.findViewById(ResourceHelper2.findId("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerView = host.findViewById(ResourceHelper2.findId("m4399_ope_vip_upgrade_item_tv_corner"));
        descView = host.findViewById(ResourceHelper2.findId("m4399_ope_vip_upgrade_item_tv_desc"));
    }
}
