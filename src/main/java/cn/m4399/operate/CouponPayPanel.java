/*
 * Drives a coupon payment panel. It lists pay channels and renders the order price, VIP benefit
 * and coupon row. One shared tip area shows either an auto-selected-coupon notice or a receiver
 * notice. startPayment stores the caller's state and builds the panel once. Channel clicks,
 * coupon-dialog choices and coupon refreshes then all call renderCouponPanel again, because each
 * can change the order's channel, coupon or price. The fields userSelected, receiverTipShown and
 * channelExpanded are shared across these callbacks and decide which tip ends up visible.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.recharge.coupon.CouponInfoDialog;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.RechargeFaqFragment;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;

/**
 * getPayOrder, getAppInfo, fillOrderInfo, bindBackButton and setClickListener are inherited from
 * BaseDialogPresenter; every method here reads the order through getPayOrder rather than caching
 * it.
 */
public class CouponPayPanel extends BaseDialogPresenter {
    /**
     * True once every channel is listed. It is passed to the splitter when the list is built and
     * reported to the StatusCallback on each channel change.
     */
    private boolean channelExpanded;
    /**
     * Becomes true once the user picks a coupon in the selector dialog. While false, the
     * auto-selected tip may show and requestCouponData may overwrite the order's extra.
     */
    boolean userSelected;
    /**
     * Receives (false, key) when the user picks a coupon, and (true, id) when requestCouponData
     * resets the extra automatically.
     */
    PayResultListener couponListener;
    // Whether the receiver tip is currently shown.
    boolean receiverTipShown;
    /**
     * Kept so that a channel click can dismiss a selector that is still open; it is replaced on
     * each coupon-row click.
     */
    CouponSelectorDialog couponDialog;

    /**
     * Stores the caller's flags and listener before anything reads them, builds the title bar with
     * a FAQ shortcut, then the channel list, then the panel content, and finally picks the tip.
     */
    @Override
    public void startPayment(final AbsActivity activity,
            final View view,
            boolean expanded,
            boolean userSelected,
            StatusCallback callback,
            PayResultListener listener) {
        this.channelExpanded = expanded;
        this.userSelected = userSelected;
        this.couponListener = listener;
        bindBackButton(activity, view)
                .setTitle(ResourceIds.findString("m4399_ope_pay_action_4399"))
                .addTool(ResourceIds.findLayout("m4399_ope_pay_faq_entry_short"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RechargeFaqFragment.showFaq(activity);
                    }
                });

        setupChannelList(activity, view, callback);
        renderCouponPanel(activity, view);

        // With no usable price the coupon row is already in its disabled style, so neither tip is
        // shown.
        if (getPayOrder().getPriceInfo().isUnavailable()) {
            return;
        }
        // Show the auto-selected coupon tip.
        if (!userSelected) {
            showAutoSelectedTip(view);
        }
        // Show the receiver tip.
        if (RechargeManager.getInstance().getPayHelper().hasPayInfo()) {
            // This runs after the auto-selected tip, so when both conditions hold the receiver tip
            // overwrites the shared tip area.
            showReceiverTip(activity, view);
        }
    }

    /**
     * Builds the channel list from a ChannelSplitter around the order's current channel. Hidden
     * channels are added only when the expander is tapped, unless channelExpanded already asked
     * for the full list.
     */
    private void setupChannelList(final Activity activity,
            final View view,
            final StatusCallback callback) {
        final ChannelSplitter splitter = new ChannelSplitter(getPayOrder().getChannelId());
        final ListView listView = view.findViewById(ResourceIds.findId("m4399_ope_pay_channel_list"));

        // The initial item set depends on channelExpanded, so a panel rebuilt with expanded=true
        // starts with every channel.
        final CheckableGridAdapter<ChannelRank> adapter =
                new CheckableGridAdapter<>(listView, splitter.split(channelExpanded),
                        PayChannelHolder.class, ResourceIds.findLayout("m4399_ope_pay_channel_item"));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                final ChannelRank item = adapter.getItem(position);

                // Clicks are ignored when isLeafSupported returns true for the order's current
                // channel id; in that case nothing is re-checked and no callback fires.
                if (item.isLeafSupported(getPayOrder().getChannelId())) {
                    return;
                }

                adapter.setCheckedPosition(position);
                showCouponResult(activity, view, item.getFirstLeaf(), callback);
                // An open coupon selector was built for the old channel's coupon key, so it is
                // closed after the switch.
                if (couponDialog != null && couponDialog.isShowing()) {
                    couponDialog.dismiss();
                }
            }
        });
        adapter.applyFilter(new Predicate<ChannelRank>() {
            @Override
            public boolean test(ChannelRank channelRank) {
                return channelRank.isDefault;
            }
        });
        adapter.setFilter(new Predicate<ChannelRank>() {
            @Override
            public boolean test(ChannelRank channelRank) {
                return channelRank.isSupported();
            }
        });

        // Show more channels if necessary.
        final TextView expander =
                view.findViewById(ResourceIds.findId("m4399_ope_pay_channel_expander"));
        // No expander is needed when the list is already full or the splitter hid nothing. The 6dp
        // bottom padding matches the padding set after a manual expand.
        if (channelExpanded || splitter.hiddenChannels.isEmpty()) {
            expander.setVisibility(View.GONE);
            listView.setPadding(0, 0, 0, ResourceIds.dpToPx(6));
            return;
        }
        // A one-shot expand: the expander hides itself and appends the hidden channels to the
        // existing adapter.
        setClickListener(view, ResourceIds.findId("m4399_ope_pay_channel_expander"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                listView.setPadding(0, 0, 0, ResourceIds.dpToPx(6));
                adapter.addItems(splitter.hiddenChannels);
                // Recorded so that the next onStatusChanged call reports the list as expanded.
                channelExpanded = true;
            }
        });
    }

    /**
     * Reports the new channel to the caller first, presumably so that it can update the order, and
     * then re-renders from the order.
     */
    private void showCouponResult(final Activity activity,
            final View view,
            String channelId,
            StatusCallback callback) {
        callback.onStatusChanged(channelId, channelExpanded);
        renderCouponPanel(activity, view);

        // Unlike startPayment, exactly one branch runs. An unavailable price hides the tip, pay
        // info wins over the auto-selected tip, and if neither applies and the user already chose,
        // the tip keeps its state.
        if (getPayOrder().getPriceInfo().isUnavailable()) {
            setCouponTipVisibility(view, View.GONE);
        } else if (RechargeManager.getInstance().getPayHelper().hasPayInfo()) {
            showReceiverTip(activity, view);
        } else if (!userSelected) {
            showAutoSelectedTip(view);
        }
    }

    /**
     * Each click opens a new selector seeded with the order's current extra as the coupon key and
     * with userSelected, and stores it in couponDialog.
     */
    private View.OnClickListener createCouponClickListener(final Activity activity,
            final View view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PayOrder order = getPayOrder();
                if (order == null) {
                    return;
                }
                ClickEventReporter.reportClick(51);
                // Captured before the dialog opens, so the result callback compares against the
                // key that was current at open time.
                final String couponKey = order.getExtra();

                couponDialog = new CouponSelectorDialog(activity, couponKey, userSelected,
                        new ResponseCallback<String>() {
                            @Override
                            public void onResult(Result<String> result) {
                                final String data = result.getData();
                                // Picking the coupon that is already applied is a no-op: no
                                // report, no flag change and no re-render.
                                if (!TextUtils.equals(data, couponKey)) {
                                    ClickEventReporter.reportClick(53);
                                    order.setExtra(data);
                                    userSelected = true;
                                    couponListener.onResult(false, data);
                                    renderCouponPanel(activity, view);
                                    // The auto-selected notice no longer matches a manual choice,
                                    // so it is hidden; a receiver tip stays because it does not
                                    // depend on the coupon.
                                    if (!receiverTipShown) {
                                        setCouponTipVisibility(view, View.GONE);
                                    }
                                }
                            }
                        }, new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        // The second callback triggers a full refetch of coupons and pay info.
                        requestCouponData(activity, view);
                    }
                });
                couponDialog.show();
            }
        };
    }

    /**
     * Returns the tip layout so that callers can go on configuring the view they just showed.
     */
    private LinearLayout setCouponTipVisibility(View view, int visibility) {
        LinearLayout couponTip = view
                .findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_ll_tip"));
        couponTip.setVisibility(visibility);
        return couponTip;
    }

    /**
     * Styles the coupon row. Style 1 shows a coupon icon, 2 shows a selected coupon with no icon,
     * 3 shows a highlighted count, 4 shows muted text that can still be clicked, and 5 disables
     * the row. Any other value only updates the text. The coupon is read only by style 1, so null
     * is fine elsewhere.
     */
    private void updateCouponItem(int style, Coupon coupon, View view, String desc) {
        View container = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_ll_container"));
        TextView icon = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_tv_icon"));
        TextView textDesc = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_tv_desc"));
        TextView arrow = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_tv_arrow"));
        textDesc.setText(desc);

        switch (style) {
            // The icon background depends on coupon.type: type 1 gets the plain shape and every
            // other type gets the vip shape.
            case 1:
                icon.setVisibility(View.VISIBLE);

                icon.setText(coupon.iconText);
                icon.setBackgroundResource(ResourceIds.findDrawable(
                        coupon.type == 1 ? "m4399_ope_pay_coupon_shape_icon"
                                : "m4399_ope_pay_coupon_shape_icon_vip"));

                container.setEnabled(true);
                textDesc.setTextColor(
                        ResourceIds.getColor(ResourceIds.findColor("m4399_ope_color_ffa92d")));
                textDesc.setBackground(null);
                arrow.setVisibility(View.VISIBLE);
                break;
            case 2:
                container.setEnabled(true);
                textDesc.setTextColor(
                        ResourceIds.getColor(ResourceIds.findColor("m4399_ope_color_ffa92d")));
                textDesc.setBackground(null);
                arrow.setVisibility(View.VISIBLE);

                icon.setVisibility(View.GONE);
                break;
            case 3:
                container.setEnabled(true);
                textDesc.setTextColor(ResourceIds.getColor(ResourceIds.findColor("m4399_ope_color_ffffff")));
                textDesc.setBackgroundResource(ResourceIds.findDrawable("m4399_ope_pay_coupon_tip_shape_icon"));
                arrow.setVisibility(View.VISIBLE);

                icon.setVisibility(View.GONE);
                break;
            // Styles 4 and 5 share the muted colour. Only 5 disables the container and hides the
            // arrow.
            case 4:
                container.setEnabled(true);
                textDesc.setTextColor(
                        ResourceIds.getColor(ResourceIds.findColor("m4399_rec_color_disabled")));
                textDesc.setBackground(null);
                arrow.setVisibility(View.VISIBLE);

                icon.setVisibility(View.GONE);
                break;
            case 5:
                container.setEnabled(false);
                textDesc.setTextColor(
                        ResourceIds.getColor(ResourceIds.findColor("m4399_rec_color_disabled")));
                textDesc.setBackground(null);
                arrow.setVisibility(View.GONE);

                icon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Chooses a row style from the order and app state in a fixed priority: recharge unavailable,
     * then price unavailable, then coupons disabled, then a selected coupon, then the
     * usable-coupon count.
     */
    private void refreshCoupon(final Activity activity, final View view) {
        int type;
        Coupon coupon = null;
        String desc;

        final PayOrder order = getPayOrder();
        // Returns before the click listener is attached, so in this mode the row has no handler
        // from this call.
        if (RechargeManager.getInstance().isRechargeUnavailable()) {
            updateCouponItem(5, null, view,
                    ResourceIds.getString(ResourceIds.findString("m4399_ope_pay_coupon_disabled_bz_mode")));
            return;
        }
        if (order.getPriceInfo().isUnavailable()) {
            type = 5;
            desc = ResourceIds.getString(ResourceIds.findString("m4399_ope_pay_coupon_money_unavailable"));
        } else if (!getAppInfo().isCouponEnabled()) {
            type = 4;
            desc = ResourceIds.getString(ResourceIds.findString("m4399_ope_pay_coupon_none_available"));
        } else if (order.hasSelectedCoupon()) {
            coupon = order.getSelectedCoupon();
            // A coupon with empty iconText uses style 2; otherwise style 1 shows the icon.
            type = TextUtils.isEmpty(coupon.iconText) ? 2 : 1;
            desc = ResourceIds.formatString(ResourceIds.findString("m4399_ope_pay_coupon_selected"),
                    coupon.amount);
        } else {
            // For example, 3 usable coupons give style 3 with the available text formatted with 3,
            // and 0 gives style 4 with the none-available text.
            int couponSize = getAppInfo().couponList.usableCoupons.size();
            boolean enable = couponSize > 0;
            type = enable ? 3 : 4;
            desc = enable
                    ? ResourceIds
                    .formatString(ResourceIds.findString("m4399_ope_pay_coupon_available_fmt"), couponSize)
                    : ResourceIds.getString(ResourceIds.findString("m4399_ope_pay_coupon_none_available"));
        }

        updateCouponItem(type, coupon, view, desc);

        // The listener is reattached on every render, even for style 5, where the container was
        // just disabled.
        view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_ll_container"))
                .setOnClickListener(createCouponClickListener(activity, view));
    }

    /**
     * Despite its name, this binds the VIP benefit views, passing null when the pay helper holds
     * no pay info.
     */
    private void applyThemeStyle(final View view) {

        PayInfoResponse payInfo =
                RechargeManager.getInstance().getPayHelper().getPayInfo();

        new PayVipViewBinder().bindVipBenefit((ViewGroup) view, payInfo == null ? null : payInfo.payInfo);
    }

    /**
     * Shows the receiver notice in the shared tip area. Tapping it opens a CouponInfoDialog and
     * refreshes coupon data when that dialog closes.
     */
    final void showReceiverTip(final Activity activity, final View view) {

        // 若暂不可充值，隐藏该提示
        if (RechargeManager.getInstance().isRechargeUnavailable()) {
            setCouponTipVisibility(view, View.GONE);
            return;
        }

        final LinearLayout couponTip = setCouponTipVisibility(view, View.VISIBLE);
        // Recorded so that a later coupon choice in the selector leaves this tip visible.
        receiverTipShown = true;
        couponTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL, channel id and receiver name are read at click time from the pay
                // helper's current state, not from what was captured when the tip was shown.
                CouponInfoDialog couponInfo = new CouponInfoDialog(activity,
                        RechargeManager.getInstance().getPayHelper().getPayStatus().config.payUrl, true,
                        RechargeManager.getInstance().getPayHelper().getPayInfo().payInfo
                                .channelId,
                        false);
                couponInfo.show();
                couponInfo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestCouponData(activity, view);
                    }
                });
                ClickEventReporter.reportClick(107);
            }
        });
        couponTip.setEnabled(true);
        TextView tvCouponTipTitle = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_tv_tip"));
        ImageView ivTipRightArrow = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_iv_tip"));

        tvCouponTipTitle.setText(ResourceIds.formatString(
                ResourceIds.findString("m4399_ope_coupon_more_receiver"),
                RechargeManager.getInstance().getPayHelper().getPayInfo().payInfo.receiverName));
        tvCouponTipTitle.setTextColor(ResourceIds.getColor(ResourceIds.findColor("m4399_ope_color_ff5b45")));

        Drawable left = ResourceIds.getDrawable(ResourceIds.findDrawable("m4399_ope_pay_finger_1"));
        // setCompoundDrawables draws nothing without bounds, so they are set from the drawable's
        // minimum size.
        left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
        tvCouponTipTitle.setCompoundDrawables(left, null, null, null);
        ivTipRightArrow.setVisibility(View.VISIBLE);
    }

    /**
     * The discount is the order total minus the payable amount. The struck-through original price
     * and the discount show only when it is positive.
     */
    private void showOrderPrice(View view) {
        PayOrder order = getPayOrder();
        int total = order.price.getTotal();
        // For example, a total of 100 with 80 payable gives a discount of 20, so 100 is struck
        // through and the discount text is formatted with 20.
        int discount = total - order.getPayable();

        if (discount > 0) {
            TextView origin = view.findViewById(ResourceIds.findId("m4399_ope_pay_order_origin"));
            origin.setText(ResourceIds.formatString(ResourceIds.findString("m4399_ope_pay_order_payable_short"),
                    total));

            Paint tp = origin.getPaint();
            // setFlags replaces the whole flag set, so the next call supersedes this one, leaving
            // strike-through plus anti-aliasing and clearing any other paint flags.
            tp.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // Anti alias
            tp.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            TextView discountView = view.findViewById(ResourceIds.findId("m4399_ope_pay_order_discount"));
            discountView
                    .setText(ResourceIds.formatString(ResourceIds.findString("m4399_ope_pay_order_discount_short"),
                            discount));
        }

        view.findViewById(ResourceIds.findId("m4399_ope_pay_order_money_container"))
                .setVisibility(discount > 0 ? View.VISIBLE : View.GONE);

        TextView payable = view.findViewById(ResourceIds.findId("m4399_ope_pay_order_payable_confirm"));
        payable.setText(String.valueOf(order.getPayable()));

        TextView discountText = view.findViewById(ResourceIds.findId("m4399_ope_pay_order_discount_confirm"));
        // Without a discount the confirm line shows only the payable amount, set to 24.
        if (discount > 0) {
            discountText.setVisibility(View.VISIBLE);
            discountText.setText(
                    ResourceIds.formatString(ResourceIds.findString("m4399_ope_pay_order_discount_short"),
                            discount));
        } else {
            discountText.setVisibility(View.GONE);
            payable.setTextSize(24);
        }
    }

    /**
     * Request coupon data.
     *
     * @apiNote It is used to refresh coupon data.
     */
    final void requestCouponData(final Activity activity, final View view) {
        // Chains two requests for the same total: it fetches coupons, re-renders, then requests
        // pay info and picks the tip from the outcome.
        final RechargeManager manager = RechargeManager.getInstance();

        // No order or price means there is no amount to query, so nothing is requested.
        if (getPayOrder() == null || getPayOrder().price == null) {
            return;
        }

        final int amount = getPayOrder().price.getTotal();

        manager.getSessionInfo().fetchCoupons(amount, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // The order is read again because it may have changed or become null while the
                // request was pending.
                final PayOrder order = getPayOrder();
                if (order == null) {
                    return;
                }

                // Until the user chooses, the extra is reset from RechargeManager.getChannelId for
                // the order's channel, and the listener is told with auto=true.
                if (!userSelected) {
                    String previousChannelId = RechargeManager.getInstance().getChannelId(order.getChannelId());
                    order.setExtra(previousChannelId);
                    couponListener.onResult(true, previousChannelId);
                }
                // Update coupon.
                renderCouponPanel(activity, view);

                // The fetched result is not inspected; the panel is re-rendered and the pay-info
                // request is made either way.
                manager.getPayHelper()
                        .requestPayInfo(amount, new ResponseCallback<PayInfoResponse>() {
                            @Override
                            public void onResult(Result<PayInfoResponse> result1) {
                                if (getPayOrder() == null || getPayOrder().getPriceInfo() == null) {
                                    return;
                                }
                                // Same priority as showCouponResult, except that the tip is hidden
                                // when neither tip applies or the price is unavailable.
                                if (!getPayOrder().getPriceInfo().isUnavailable()) {
                                    if (manager.getPayHelper().hasPayInfo()) {
                                        showReceiverTip(activity, view);
                                        return;
                                    } else if (!userSelected) {
                                        showAutoSelectedTip(view);
                                        return;
                                    }
                                }
                                setCouponTipVisibility(view, View.GONE);
                            }
                        });
            }
        });
    }

    /**
     * Show auto-selected coupon tip.
     *
     * @apiNote It is used to show current auto-selected coupon.
     */
    final void showAutoSelectedTip(View view) {
        // Without a selected coupon it returns without touching visibility, so the tip area keeps
        // whatever state it had.
        if (!getPayOrder().hasSelectedCoupon()) {
            return;
        }

        LinearLayout couponTip = setCouponTipVisibility(view, View.VISIBLE);
        TextView tvCouponTipTitle = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_tv_tip"));
        ImageView ivTipRightArrow = view.findViewById(ResourceIds.findId("m4399_ope_pay_success_coupon_iv_tip"));

        tvCouponTipTitle
                .setText(ResourceIds.getString(ResourceIds.findString("m4399_ope_coupon_auto_selected")));
        tvCouponTipTitle.setTextColor(ResourceIds.getColor(ResourceIds.findColor("m4399_ope_pay_orange_ffa92d")));

        // The drawable is placed in the left slot of the text, like the receiver tip's icon.
        Drawable drawableRight = ResourceIds.getDrawable(ResourceIds.findDrawable("m4399_ope_pay_finger_2"));
        drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
                drawableRight.getMinimumHeight());
        tvCouponTipTitle.setCompoundDrawables(drawableRight, null, null, null);
        // The arrow is hidden to match the tip being disabled below.
        ivTipRightArrow.setVisibility(View.GONE);

        // No click event after auto coupon selected.
        couponTip.setEnabled(false);
        // Allow show receiver name again.
        receiverTipShown = false;
    }

    /**
     * The order of steps is fixed: VIP benefit, order info, price, then the coupon row, which also
     * reattaches the row's click listener.
     */
    final void renderCouponPanel(final Activity activity, final View view) {

        applyThemeStyle(view);
        fillOrderInfo(view);
        showOrderPrice(view);

        refreshCoupon(activity, view);
    }
}
