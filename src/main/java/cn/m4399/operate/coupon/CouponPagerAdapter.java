/*
 * Pager adapter that turns coupon JSON objects into one inflated card page each. Items are
 * collected with addItem, then the pager asks for pages by position. Each page is a freshly
 * inflated view that is added to the container, bound from its CouponItem and returned as the page
 * key, so destroyItem and isViewFromObject work on the view itself.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.m4399.operate.ResourceIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CouponPagerAdapter extends PagerAdapter {

    /**
     * addItem does not notify the pager, so all items are meant to be added before the adapter is
     * attached, as the dialog does.
     */
    private final List<CouponItem> items = new ArrayList<>();

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(ResourceIds.layout("m4399_ope_vip_coupon_adapter"), container, false);

        container.addView(view);
        bindItem(items.get(position), view);
        return view;
    }

    private void bindItem(CouponItem couponItem, View view) {
        TextView mQuotaView = (TextView) view.findViewById(ResourceIds.id("m4399_ope_id_tv_coupon_quota"));
        TextView mNameView = (TextView) view.findViewById(ResourceIds.id("m4399_ope_id_tv_coupon_name"));
        TextView mDescView = (TextView) view.findViewById(ResourceIds.id("m4399_ope_id_tv_coupon_desc"));
        TextView mIconView = (TextView) view.findViewById(ResourceIds.id("m4399_ope_new_coupon_icon"));

        mQuotaView.setText(String.valueOf(couponItem.quota));
        mNameView.setText(Html.fromHtml(couponItem.name));
        mDescView.setText(couponItem.desc);
        int iconType = couponItem.iconType;
        // Icon type 0 hides the badge, 1 uses the exclusive background and any other value uses
        // the VIP background; each page is newly inflated, so a hidden badge never carries over to
        // another coupon.
        if (iconType == 0) {
            mIconView.setVisibility(View.GONE);
        } else {
            mIconView.setText(couponItem.iconTitle);
            mIconView.setBackgroundResource(ResourceIds.drawable(iconType == 1 ? "m4399_ope_coupon_shape_icon_available_exclusive" : "m4399_ope_coupon_shape_icon_available_vip"));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public void addItem(CouponItem item) {
        items.add(item);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    static class CouponItem {

        private final String name;
        private final int quota;
        private final String desc;
        private final int iconType;
        private final String iconTitle;

        /**
         * Every field uses opt lookups, so a missing key yields an empty string or 0, and a
         * missing icon_type therefore hides the badge.
         */
        public CouponItem(JSONObject info) {
            name = info.optString("name");
            quota = info.optInt("quota");
            desc = info.optString("desc");
            iconType = info.optInt("icon_type");
            iconTitle = info.optString("icon_title");
        }
    }
}
