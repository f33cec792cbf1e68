/*
 * Shows the VIP upgrade notice as an action dialog built from the notice's title and button name.
 * When its data step runs, it fills the tips text and the benefit grid from the notice, and the
 * button opens the notice's button url in a CouponInfoDialog. Closing it by any route goes through
 * dismiss, which afterwards shows the VIP coupons when the flag given at construction is set.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.GridView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.recharge.coupon.CouponInfoDialog;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * Tells the user of a VIP upgrade: title, tips, a grid of the new benefits and a button to the
 * VIP page. With the coupon fallback on, the new coupons follow once it is closed.
 */
class VipUpgradeDialog extends ActionDialog {
    private final VipNoticeManager.VipNoticeResponse notice;
    private final boolean showCoupons;

    VipUpgradeDialog(final Activity activity, final VipNoticeManager.VipNoticeResponse notice,
                     boolean showCoupons) {
        super(activity, new BaseDialog.DialogBuilder()
                .setTitle2(notice.title)
                .setWidth(ResourceIds.getDimen("m4399_dialog_width_304"))
                .setContentLayout(ResourceIds.getLayout("m4399_ope_vip_upgrade_dialog"))
                .setPositiveButton(notice.buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog given to the listener is dismissed before the url page opens,
                        // so the two are not shown together.
                        dialog.dismiss();
                        new CouponInfoDialog(activity, notice.buttonUrl, true, "", false).show();
                    }
                }));
        this.notice = notice;
        this.showCoupons = showCoupons;
    }

    @Override
    protected void initData() {
        setText3(ResourceIds.getId("m4399_ope_vip_upgrade_tips"), notice.tips);
        List<JSONObject> items = new ArrayList<>();
        // The null check sits in the loop condition, so a notice without content gives an empty
        // grid; each array entry, in order, becomes one cell.
        for (int i = 0; notice.content != null && i < notice.content.length(); i++) {
            items.add(notice.content.optJSONObject(i));
        }
        GridView grid = (GridView) findViewById(ResourceIds.getId("m4399_ope_vip_upgrade_content"));
        grid.setAdapter(new CheckableGridAdapter<>(grid, items, VipUpgradeItemHolder.class,
                ResourceIds.getLayout("m4399_ope_vip_upgrade_item")));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The coupons come only after super.dismiss() has closed this dialog.
        if (showCoupons) {
            cn.m4399.operate.coupon.VipCouponHelper.showCoupons();
        }
    }
}
