/*
 * Picks and fills in the page shown after a payment, based on the result code that the shared
 * RechargeManager holds. createFragment maps that code to one of several PayStatusBase subclasses.
 * Each subclass stores its layout id in the inherited code field from its constructor, fills the
 * inflated container in bind, and adds navigation-bar tools in bindActions. Status queries run
 * asynchronously, and the pages call the TaskCallback they were given once a fresh status may
 * require a different page. The complex success page lists coupons in grids of CouponItemHolder
 * rows, and those rows reach the hosting activity through the static pageRef that bindCoupons
 * sets.
 */
package cn.m4399.operate.recharge.paystatus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ActionLauncher.ActionInfo;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.BindableItem;
import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.CustomerService;
import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.EventKeyBuilder;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayVipViewBinder;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.VipNoticeManager;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.recharge.faq.RechargeFaqFragment;
import cn.m4399.operate.recharge.history.PayHistoryFragment;
import cn.m4399.operate.recharge.paystatus.PayStatusTasks.ChannelQueryTask;
import cn.m4399.operate.recharge.paystatus.PayStatusTasks.DirectQueryTask;
import cn.m4399.operate.recharge.paystatus.PayStatusTasks.OrderQueryTask;
import cn.m4399.operate.recharge.paystatus.PayStatusData.Coupon;
import cn.m4399.operate.recharge.paystatus.PayStatusData.CouponBox;
import cn.m4399.operate.support.network.ImageRequestBuilder;
import cn.m4399.operate.support.network.ImageRequestBuilder.BitmapTransform;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.ui.base.ProgressDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class PayStatusPages {
    /**
     * Shared manager that every page reads the pay result, order, follow-up data and config from,
     * so the pages hold no payment state of their own.
     */
    private static final RechargeManager sdk = RechargeManager.getInstance();
    /**
     * Static weak reference to the activity hosting the coupon grid; item click handlers read it,
     * so it is only usable after bindCoupons has run, and it does not keep a closed activity
     * alive.
     */
    private static WeakReference<AbsActivity> pageRef;

    /**
     * Create Fragment instance according to the pay status.
     *
     * @return The instance of fragment
     */
    static PayStatusBase createFragment(boolean unbound) {
        // Example trace: code 41 gives the basic success page; code 0 gives the sketch page when
        // unbound, else the complex page if the pay info has follow-up data, else the basic page;
        // code 2 gives the inquiring page; every other code, including negative ones, falls
        // through to the abnormal page.
        int code = sdk.getPayResult().code;
        if (code == 41) {
            // Cloud pay is re-enabled only on the two success codes, 41 and 0; the inquiring and
            // abnormal paths leave that flag unchanged.
            sdk.setCloudPayEnabled(true);
            return new SuccessBasicFragment();
        }
        if (code == 0) {
            sdk.setCloudPayEnabled(true);
            if (unbound) {
                return new SuccessSketchFragment();
            }
            if (sdk.getPayInfo().hasFollowUp()) {
                return new SuccessComplexFragment();
            }
            return new SuccessBasicFragment();
        }
        if (code == 2) {
            return new InquiringStatusFragment();
        }
        return new AbnormalFragment();
    }

    /**
     * Page for any unexpected result code: it shows the shared abnormal layout, then asks the
     * channel for a status and adds a FAQ entry to the navigation bar.
     */
    private static class AbnormalFragment extends AbnormalFragmentBase {
        @Override
        void bind(AbsActivity act, View container, TaskCallback done) {
            super.bind(act, container, done);

            // The tips are bound once by super.bind and then again when the channel query reports
            // code 0, so the text is read a second time from the recharge status and status info;
            // any other code leaves the first text in place.
            new ChannelQueryTask().run(new OperateErrorCallback() {
                @Override
                public void onError(int code, @Nullable String msg) {
                    if (code == 0) {
                        bindTips(container);
                    }
                }
            });
        }

        @Override
        void bindActions(final AbsActivity act, final NavigationBar navBar) {
            // The FAQ tool opens the recharge FAQ inside the same activity passed to bindActions.
            navBar.addTool(ResourceIds.getLayoutId("m4399_ope_pay_faq_entry_long"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RechargeFaqFragment.showFaq(act);
                }
            });
        }
    }

    /**
     * Shared base for the abnormal and inquiring pages; both inflate the same layout and fill
     * header, order info, tips and contact buttons in that order.
     */
    private abstract static class AbnormalFragmentBase extends PayStatusBase {
        public AbnormalFragmentBase() {
            code = ResourceIds.getLayoutId("m4399_ope_pay_status_abnormal_fragment");
        }

        @Override
        void bind(AbsActivity act, View container, TaskCallback done) {
            super.bind(act, container, done);

            // bindHeader comes from PayStatusBase; the remaining binders below all look views up
            // inside the same container.
            bindHeader(container);
            bindOrderInfo(container);
            bindTips(container);
            bindContactButtons(act, container);
        }

        /**
         * Tip precedence: non-empty recharge-status text wins and is rendered as formatted HTML;
         * otherwise the status-info tip is shown as plain text.
         */
        protected void bindTips(View container) {
            CharSequence tips = getStatusInfo().tip;
            String statusTips = sdk.getRechargeStatus().getTipsText();
            if (!TextUtils.isEmpty(statusTips)) {
                TextView tv = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_status_tips"));
                tv.setText(StringKit.formatHtml(statusTips));
                return;
            }

            // With both sources empty the whole tips container is hidden, not just the text view.
            if (TextUtils.isEmpty(tips)) {
                View parent = container.findViewById(ResourceIds.getId("m4399_ope_pay_status_tips_container"));
                parent.setVisibility(View.GONE);
                return;
            }

            TextView tv = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_status_tips"));
            tv.setText(tips);
        }

        /**
         * A null order returns early and leaves the order id and commodity views as the layout
         * declares them.
         */
        private void bindOrderInfo(View container) {
            PayOrder order = getPayInfo();
            if (order == null) {
                return;
            }

            String pid = order.getOrderId();
            TextView tv = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_status_order_pid"));
            // An empty order id hides its whole row, while the commodity value is always written
            // when an order exists.
            if (!TextUtils.isEmpty(pid)) {
                tv.setText(pid);
            } else {
                View rl = container.findViewById(ResourceIds.getId("m4399_ope_pay_pid_container"));
                rl.setVisibility(View.GONE);
            }
            tv = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_order_commodity"));
            tv.setText(order.getProduct().getValue());
        }

        /**
         * Contact texts come from the SDK config and the customer-service helper; tapping the
         * first copies its current text and toasts, tapping the telephone number dials through the
         * given activity.
         */
        private void bindContactButtons(final AbsActivity act, View container) {
            final TextView qq = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_status_contact_qq"));
            qq.setText(sdk.getSdkConfig().customerQq);
            qq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringKit.copyToClipboard(qq.getText().toString());
                    AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_copy_qq_success"));
                }
            });

            TextView tel = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_status_contact_tel"));
            tel.setText(CustomerService.getHelpTel());
            tel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerService.dial(act);
                }
            });
        }
    }

    /**
     * Page for code 2 while the payment is still being confirmed; it reuses the abnormal layout,
     * adds a pay-history tool, and lets the host re-query through inquire.
     */
    static class InquiringStatusFragment extends AbnormalFragmentBase {
        /**
         * Guard set for the whole time an order query is in flight, so repeated calls to inquire
         * do not start overlapping queries or stack progress dialogs.
         */
        private boolean inquiring;

        @Override
        void bindActions(final AbsActivity act, final NavigationBar navBar) {
            navBar.addTool(ResourceIds.getLayoutId("m4399_ope_pay_hitory_entry"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.showFragment(new PayHistoryFragment(), true);
                }
            });
        }

        /**
         * Shows a progress dialog, runs an order query, and clears the guard and dismisses the
         * dialog in the callback whatever its code is.
         */
        void inquire(final Activity activity, final TaskCallback done) {
            // Also skips the query when the manager reports a broken state; in that case no dialog
            // is shown and done is never called.
            if (inquiring || sdk.isStateBroken()) {
                return;
            }
            inquiring = true;
            final ProgressDialog dialog =
                    ProgressDialog.show3(activity, ResourceIds.getStringId("m4399_ope_pay_inquiring"));
            new OrderQueryTask().run(new OperateErrorCallback() {
                @Override
                public void onError(int code, @Nullable String msg) {
                    inquiring = false;
                    dialog.dismiss();
                    // done fires only when the result code has left 2; createFragment would then
                    // pick a different page, while a still-pending result keeps the current one.
                    if (sdk.getPayResult().code != 2) {
                        done.onDone();
                    }
                }
            });
        }
    }

    /**
     * Builds a JSON payload of the coupon id, button text, click target, the app id from launch
     * info, the SDK version and the current order id, then sends it as click event 110.
     */
    private static void reportCouponClick(String couponId, String text, String action) {
        try {
            JSONObject object = new JSONObject();
            object.put("text", text);
            object.put("goto", action);
            object.put("coupon_id", couponId);
            object.put("gamekey", SdkCore.getInstance().getLaunchInfo().appId);
            object.put("sdk_version", SdkCore.getVersion());
            object.put("orderid", RechargeManager.getInstance().getOrder().getOrderId());

            // The payload is passed as its JSON string; a JSONException while building it is only
            // printed, so no event is sent for that click.
            ClickEventReporter.reportEvent(110, String.valueOf(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimal success page: header plus a scheduled VIP notice, and no navigation-bar tools.
     */
    private static class SuccessBasicFragment extends PayStatusBase {
        public SuccessBasicFragment() {
            code = ResourceIds.getLayoutId("m4399_ope_pay_status_success_fragment_basic");
        }

        @Override
        void bind(AbsActivity act, View container, TaskCallback done) {
            super.bind(act, container, done);
            // The notice is scheduled on every bind, including when SuccessComplexFragment reaches
            // this through super.bind.
            new VipNoticeManager().scheduleNotice(act);
            bindHeader(container);
        }

        /**
         * Left empty on purpose here; the complex page inherits it and therefore adds no tools
         * either.
         */
        @Override
        void bindActions(AbsActivity act, NavigationBar navBar) {
        }
    }

    /**
     * Success page used when createFragment is told the account is unbound: it shows the pay
     * section with a tinted spinner while a direct status query runs.
     */
    private static class SuccessSketchFragment extends PayStatusBase {
        public SuccessSketchFragment() {
            code = ResourceIds.getLayoutId("m4399_ope_pay_status_success_fragment_sketch");
        }

        @Override
        void bind(AbsActivity act, View container, final TaskCallback done) {
            // Unlike the other pages it does not call super.bind, so only the pay section, notice,
            // spinner tint and query set up this layout.
            bindPaySection(act, container);

            new VipNoticeManager().scheduleNotice(act);

            final ImageView orbit = (ImageView) container.findViewById(ResourceIds.getId("m4399_progress_circle"));
            ImageLoader.tint(orbit, ResourceIds.getColor(ResourceIds.getColorId("m4399_color_progress")), 0);

            // done fires as soon as the direct query reports back, whatever the code, so the host
            // always gets a chance to re-pick the page.
            new DirectQueryTask().run(new OperateErrorCallback() {
                @Override
                public void onError(int code, @Nullable String msg) {
                    done.onDone();
                }
            });
        }

        @Override
        void bindActions(AbsActivity act, NavigationBar navBar) {
        }
    }

    /**
     * Success page used when follow-up data exists; it extends the basic page so header and VIP
     * notice come from super.bind.
     */
    private static class SuccessComplexFragment extends SuccessBasicFragment {
        public SuccessComplexFragment() {
            // The super constructor first stores the basic layout id; this assignment then
            // replaces it with the complex layout.
            code = ResourceIds.getLayoutId("m4399_ope_pay_status_success_fragment_complex");
        }

        @Override
        void bind(AbsActivity act, View container, TaskCallback done) {
            // Coupons are bound before the VIP view and recommended activities, all inside the
            // same container.
            super.bind(act, container, done);
            bindCoupons(act, container);
            adjustLayout(container);
            bindRecommendActivities(act, container);
        }

        /**
         * Order matters here: the obtained group sets the shared title first, the obtain box may
         * overwrite it later, and spacing reads the visibilities set by the group binders.
         */
        private void bindCoupons(final AbsActivity activity, View container) {
            // Each group of coupons uses the same view layout.
            final PayStatusData data = sdk.getPayInfo().getFollowUp();
            TextView tvTitle = (TextView) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_tv_title_obtained"));
            LinearLayout progressBar = (LinearLayout) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_ll_progress"));
            LinearLayout titleContainer1 = (LinearLayout) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            LinearLayout titleContainer2 = (LinearLayout) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_ll_continue_title_container"));

            // Stored here because coupon rows only get the coupon, not the activity; it is
            // replaced each time a complex page binds.
            pageRef = new WeakReference<>(activity);

            bindObtainedCoupons(container, data, titleContainer1, tvTitle);

            bindContinueCoupons(container, progressBar, titleContainer2, data);

            // Run after both groups are bound, since it reads the coupon list sizes and the
            // continue title container that was just measured for visibility.
            adjustSpacing(data, progressBar, titleContainer2);

            // The obtain box reuses the first group's title view and container, so this call must
            // follow bindObtainedCoupons to win.
            bindObtainCoupon(activity, container, titleContainer1, data, tvTitle);

            View parent = container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_ll_parent"));
            // The whole coupon area is hidden when the follow-up data reports no coupons,
            // regardless of the sub-views set above.
            parent.setVisibility(data.hasCoupons() ? View.VISIBLE : View.GONE);
        }

        private void bindObtainCoupon(final AbsActivity activity, View container, LinearLayout titleContainer1,
                                      final PayStatusData data, TextView tvTitle) {
            // Only shown when neither group lists any coupon.
            RelativeLayout rlGet = (RelativeLayout) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_rl_obtain"));
            if (data.firstCoupons.size() > 0 || data.secondCoupons.size() > 0) {
                rlGet.setVisibility(View.GONE);
                return;
            }
            // Hidden as well when the box has no button text.
            final CouponBox couponBox = data.couponBox;
            if (TextUtils.isEmpty(couponBox.buttonName)) {
                rlGet.setVisibility(View.GONE);
                return;
            }
            // Overwrites the obtained-group title text with the box title, and the container
            // visibility follows the box title rather than the group title.
            tvTitle.setText(Html.fromHtml(couponBox.title));
            titleContainer1.setVisibility(TextUtils.isEmpty(couponBox.title) ? View.GONE : View.VISIBLE);

            TextView tvMoney = (TextView) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_tv_money"));
            TextView tvMinRecharge = (TextView) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_tv_min_recharge"));
            TextView tvButton = (TextView) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_tv_obtain"));

            tvMoney.setText(couponBox.quota);
            String minRecharge = couponBox.minRecharge;
            if (!TextUtils.isEmpty(minRecharge)) {
                // A minimum recharge of "0" shows the no-threshold text, any other non-empty value
                // is formatted into the condition string, and an empty value leaves the view as it
                // is.
                tvMinRecharge.setText("0".equals(minRecharge) ?
                        ResourceIds.getText(ResourceIds.getStringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResourceIds.formatResource(ResourceIds.getStringId("m4399_ope_message_pay_success_condition"),
                                minRecharge));
            }
            tvButton.setText(couponBox.buttonName);

            // Tapping the box launches the game box on the UI thread with trace parts for the
            // complex success page and coupon use.
            rlGet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GameBoxLauncher()
                            .withTraceBuilder(new EventKeyBuilder()
                                    .addPart(ResourceIds.getText(ResourceIds.getStringId("m4399_ope_pay_success_complex_trace")))
                                    .addPart(ResourceIds.getText(ResourceIds.getStringId("m4399_ope_coupon_use_trace"))))
                            .withCoupon("")
                            .launchOnUiThread(activity);
                }
            });
        }

        private void adjustSpacing(PayStatusData data, final LinearLayout progressBar,
                                   final LinearLayout titleContainer2) {
            // Show the progress bar only when both coupon groups are not empty.
            progressBar.setVisibility(
                    data.firstCoupons.size() == 0 || data.secondCoupons.size() == 0 ? View.GONE : View.VISIBLE);
            final LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            // Posted so it runs after the next layout pass, when titleContainer2 has a measured
            // height; example: a 40dp-tall title gives a bottom margin of 40dp minus 14dp, that is
            // 26dp, plus 6dp top and 12dp right.
            titleContainer2.post(new Runnable() {
                @Override
                public void run() {
                    // Adjust the position of the progress bar for continuing.
                    progressParams.setMargins(0, ResourceIds.dp(6.0F), ResourceIds.dp(12.0F),
                            titleContainer2.getMeasuredHeight() - ResourceIds.dp(14.0F));
                    progressBar.requestLayout();
                }
            });
        }

        private void bindRecommendActivities(final AbsActivity activity, View container) {
            PayStatusData.ActivityInfo info = sdk.getPayInfo().getFollowUp().activity;
            // Empty activity info returns before the layout is made visible, so the section keeps
            // the visibility its layout declares.
            if (info.isEmpty) {
                return;
            }
            LinearLayout layout = (LinearLayout) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_recommend_activities_ll"));
            layout.setVisibility(View.VISIBLE);

            RadioButton title = (RadioButton) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_recommend_activities_title"));
            title.setText(Html.fromHtml(info.title));

            NetworkImageView imageView =
                    (NetworkImageView) container.findViewById(
                            ResourceIds.getId("m4399_ope_pay_recommend_activities_iv"));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry string is parsed into an action on each tap and launched from the
                    // hosting activity, then click 111 is reported.
                    ActionInfo actionInfo = new ActionInfo();
                    actionInfo.parse(info.enter);
                    ActionLauncher.launch(activity, actionInfo);
                    ClickEventReporter.reportClick(111);
                }
            });
            ImageRequestBuilder.getInstance()
                    .setUrl(info.url)
                    .setTransforms(new BitmapTransform() {
                        @Override
                        public Drawable transform(BitmapDrawable bd) {
                            Bitmap bitmap = bd.getBitmap();
                            RoundedBitmapDrawable dr =
                                    RoundedBitmapDrawableFactory.create(ResourceIds.getResources(), bitmap);
                            // Corner radius is 4dp when the account callback reports landscape and
                            // 8dp otherwise, applied to the loaded bitmap before it reaches the
                            // image view.
                            dr.setCornerRadius((float) ResourceIds.dp(
                                    OperateSdk4.getInstance().getAccountCallback().isLandscape() ? 4.0F : 8.0F));
                            dr.setAntiAlias(true);
                            dr.setDither(true);

                            return dr;
                        }
                    }).loadInto(imageView);
        }

        private void adjustLayout(View container) {
            new PayVipViewBinder().bindVipView((ViewGroup) container);
        }

        /**
         * Second coupon group; its title is shown only when the group title string is non-empty,
         * and the grid is hidden when the list is empty.
         */
        private void bindContinueCoupons(View container, LinearLayout progressBar, LinearLayout titleContainer2,
                                         PayStatusData data) {
            TextView tvTitle = (TextView) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_tv_title_continue"));
            tvTitle.setText(Html.fromHtml(data.secondGroupTitle));

            titleContainer2.setVisibility(TextUtils.isEmpty(data.secondGroupTitle) ? View.GONE : View.VISIBLE);

            GridView gridView = (GridView) container.findViewById(
                    ResourceIds.getId("m4399_ope_pay_success_coupon_gv_continue"));
            CheckableGridAdapter adapter =
                    new CheckableGridAdapter<>(gridView, data.secondCoupons,
                            CouponItemHolder.class, ResourceIds.getLayoutId("m4399_ope_pay_status_success_coupon_item"));
            // Left padding is 20dp only when the progress bar is visible at this point, and top
            // padding 12dp only when the title container is visible.
            gridView.setPadding(progressBar.getVisibility() == View.VISIBLE ? ResourceIds.dp(20.0F) : 0,
                    titleContainer2.getVisibility() == View.VISIBLE ? ResourceIds.dp(12.0F) : 0, 0, 0);
            gridView.setAdapter(adapter);
            gridView.setVisibility(data.secondCoupons.size() > 0 ? View.VISIBLE : View.GONE);
        }

        private void bindObtainedCoupons(View container, PayStatusData data, LinearLayout titleContainer1,
                                         TextView tvTitle) {
            tvTitle.setText(Html.fromHtml(data.firstGroupTitle));

            titleContainer1.setVisibility(TextUtils.isEmpty(data.firstGroupTitle) ? View.GONE : View.VISIBLE);

            GridView gridView =
                    (GridView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_gv_obtained"));
            CheckableGridAdapter adapter =
                    new CheckableGridAdapter(gridView, data.firstCoupons,
                            CouponItemHolder.class, ResourceIds.getLayoutId("m4399_ope_pay_status_success_coupon_item"));
            gridView.setAdapter(adapter);
            gridView.setVisibility(data.firstCoupons.size() > 0 ? View.VISIBLE : View.GONE);
            // Top padding of 12dp separates the grid from a non-empty title, and bottom padding of
            // 16dp leaves room for the second group when it has coupons.
            gridView.setPadding(0, TextUtils.isEmpty(data.firstGroupTitle) ? 0 : ResourceIds.dp(12.0F), 0,
                    data.secondCoupons.size() > 0 ? ResourceIds.dp(16.0F) : 0);
        }
    }

    /**
     * Row holder created by CheckableGridAdapter for each coupon; setupView caches the views once,
     * and bindData refills them for every position.
     */
    private static class CouponItemHolder extends BindableItem<Coupon> {
        private TextView iconView;
        private TextView moneyView;
        private TextView minRechargeView;
        private TextView nameView;
        private TextView operationView;
        private TextView periodView;
        private TextView rangeView;

        @Override
        protected void setupView(View container) {
            iconView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_icon"));
            moneyView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_money"));
            minRechargeView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_min_recharge"));
            nameView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_name"));
            operationView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_operation"));
            periodView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_period"));
            rangeView = (TextView) container.findViewById(ResourceIds.getId("m4399_ope_pay_success_coupon_tv_range"));
        }

        @Override
        protected void bindData(int position, final Coupon coupon) {
            int iconType = coupon.iconType;
            // Icon type 0 hides the badge, type 1 uses the exclusive background, and any other
            // value uses the VIP background.
            iconView.setVisibility(iconType == 0 ? View.GONE : View.VISIBLE);
            iconView.setText(coupon.iconTitle);
            iconView.setBackgroundResource(ResourceIds.getDrawableId(iconType == 1 ?
                    "m4399_ope_coupon_shape_icon_available_exclusive" :
                    "m4399_ope_coupon_shape_icon_available_vip"));
            moneyView.setText(coupon.quota);

            String minRecharge = coupon.minRecharge;
            // Same threshold rule as the obtain box: "0" gives the no-threshold text, other
            // non-empty values the formatted condition, empty leaves the view untouched.
            if (!TextUtils.isEmpty(minRecharge)) {
                minRechargeView.setText("0".equals(minRecharge) ?
                        ResourceIds.getText(ResourceIds.getStringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResourceIds.formatResource(ResourceIds.getStringId("m4399_ope_message_pay_success_condition"),
                                minRecharge));
            }
            // An empty name keeps its space as INVISIBLE, whereas an empty period or range below
            // is removed with GONE.
            if (TextUtils.isEmpty(coupon.name)) {
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(Html.fromHtml(coupon.name));
            }

            bindOperation(coupon);

            if (TextUtils.isEmpty(coupon.expireTime)) {
                periodView.setVisibility(View.GONE);
            } else {
                periodView.setVisibility(View.VISIBLE);
                periodView.setText(ResourceIds.formatResource(ResourceIds.getStringId("m4399_ope_message_coupon_period"),
                        coupon.expireTime));
            }
            if (TextUtils.isEmpty(coupon.limitGames)) {
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setVisibility(View.VISIBLE);
                rangeView.setText(ResourceIds.formatResource(ResourceIds.getStringId("m4399_ope_message_coupon_range"),
                        coupon.limitGames));
            }
        }

        /**
         * The button's primaryStyle picks white text on the obtain background when true and orange
         * text on the use background when false; an empty button name hides the button.
         */
        private void bindOperation(final Coupon coupon) {
            String operation = coupon.button.name;
            operationView.setText(operation);
            operationView.setVisibility(TextUtils.isEmpty(operation) ? View.GONE : View.VISIBLE);

            final boolean obtain = coupon.button.primaryStyle;
            operationView.setTextColor(ResourceIds.getColor(
                    ResourceIds.getColorId(obtain ? "m4399_ope_color_ffffff" : "m4399_ope_pay_orange_ffa92d")));
            operationView.setBackgroundResource(
                    ResourceIds.getDrawableId(obtain ? "m4399_ope_ripple_pay_success_coupon_obtain" :
                            "m4399_ope_ripple_pay_success_coupon_use"));
            operationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Defaults to "sdk" as the reported target; only the game-box action changes
                    // it, so exit and unknown actions are reported as "sdk".
                    String enter = "sdk";
                    switch (coupon.button.action) {
                        case "exit":
                            // Exit acts as a back press on the page activity, skipped when the
                            // weak reference was cleared or the activity is no longer alive.
                            final AbsActivity act = pageRef.get();
                            if (AppCheck.isActivityAlive(act)) {
                                act.onBackPressed();
                            }
                            break;
                        case "get_at_gamebox":
                            enter = "box";
                            final AbsActivity activity = pageRef.get();
                            if (AppCheck.isActivityAlive(activity)) {
                                new GameBoxLauncher()
                                        .withCoupon(coupon.couponId)
                                        .withTraceBuilder(new EventKeyBuilder()
                                                .addPart(ResourceIds.getText(ResourceIds.getStringId("m4399_ope_pay_success_complex_trace")))
                                                .addPart(ResourceIds.getText(ResourceIds.getStringId("m4399_ope_coupon_use_trace"))))
                                        .launchOnUiThread(activity);
                            }
                            break;
                        case "get_at_sdk":
                            // Claims the coupon inside the SDK; the response arrives
                            // asynchronously and updates this row's button.
                            new PayFollowUpApi().requestCouponDetail(coupon.couponId,
                                    new ResponseCallback<JsonResult>() {
                                        @Override
                                        public void onResult(Result<JsonResult> result) {
                                            // Only a successful result with code 200 switches the
                                            // button to the orange use style and resets the
                                            // coupon's button data, while the message is toasted
                                            // for every result.
                                            if (result.isSuccess() && result.getCode() == 200) {
                                                operationView.setText(ResourceIds.getStringId("m4399_ope_coupon_use"));
                                                operationView.setTextColor(ResourceIds.getColor(
                                                        ResourceIds.getColorId("m4399_ope_pay_orange_ffa92d")));
                                                operationView.setBackgroundResource(
                                                        ResourceIds.getDrawableId("m4399_ope_ripple_pay_success_coupon_use"));
                                                coupon.button.useDefault();
                                            }
                                            AppNavigator.showToastText(result.getMessage());
                                        }
                                    });
                            break;
                        default:
                            break;
                    }

                    // Sent for every action, including unknown ones, using the button text as it
                    // reads when this line runs.
                    reportCouponClick(coupon.couponId, String.valueOf(operationView.getText()), enter);
                }
            });
        }
    }
}
