/*
 * Shows the dialog that asks a user to stay in the pay flow, and reports the user's choice through
 * a callback. showRetainDialog reads the retain config from RechargeManager's pay helper and skips
 * the dialog when there is none. Otherwise it builds an ActionDialog whose content depends on
 * whether the current order uses a coupon: a coupon view with an amount title, or the retain text
 * or vip card plus an optional link. That link opens a full-screen web dialog through
 * showViceDialog. Showing the dialog and each button press report click events through
 * ClickEventReporter.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.coupon.CouponDialogBase;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * Shows the retain dialog of the pay flow.
 */
public class RetainDialogs {
    /**
     * Opens a full-screen web dialog for url, with a JS bridge named "opeNativeApi" whose result
     * callback does nothing. A null or empty url makes this a no-op, so a blank knowUrl leaves the
     * link click without effect.
     */
    private void showViceDialog(final Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        new CouponDialogBase(activity, url, 2,
                new BaseDialog.DialogBuilder().setContentLayout(ResIds.layout("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResIds.styles("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setWindowAnimations(ResIds.styles("m4399.Operate.Anim.New.UserCenterDialog"))) {
            @Override
            protected void initData() {
                super.initData();
                setFullScreen(true);

                webView.addJsInterface(
                        new UserCenterJsInterface(getOwnerActivity(), webView, this, "", new ResponseCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                            }
                        }), "opeNativeApi");
                // Load progress goes to ProgressWebChromeClient, which updates this dialog's close
                // buttons.
                webView.setWebChromeClient(new ProgressWebChromeClient(this, webView));

                // Init close view.
                final ImageView closeView = (ImageView) findViewById(ResIds.id("m4399_ope_id_iv_cpb"));
                // Tints the close icon with a fixed grey color resource.
                ImageLoader.tintImage(closeView, ResIds.getColor(ResIds.color("m4399_ope_color_c6c6c6")), 1);
            }
        }.show();
    }

    /**
     * Adds the retain body to parent: the plain text layout when retain has no vip card, otherwise
     * a vip card view bound by PayVipViewBinder.
     */
    private void addRetainContent(LinearLayout parent, PayInfoResponse.Retain retain) {
        // Without a vip card, show the plain retain text.
        if (retain.vipCard == null) {
            View content = OperateSdk2.inflateLayout(ResIds.layout("m4399_ope_pay_retain_dialog_content"));
            parent.addView(content);
            // Set top margin.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
            // A negative top margin of 4dp pulls the text up toward the title; the other margins
            // are kept.
            params.setMargins(params.leftMargin, ResIds.dp2px(-4.0F), params.rightMargin, params.bottomMargin);

            final TextView retainContent = (TextView) content.findViewById(ResIds.id("m4399_ope_pay_retain_content"));
            retainContent.setText(retain.content);
            return;
        }

        View content = OperateSdk2.inflateLayout(ResIds.layout("m4399_ope_pay_vip_card"));
        parent.addView(content);

        new PayVipViewBinder().bindVipCard((ViewGroup) content, retain.vipCard, false);
    }

    /**
     * Shows the retain dialog over activity and reports the outcome to callback: SUCCESS from the
     * negative button, FAILED from the positive one. Each button dismisses the dialog before
     * calling back.
     */
    public void showRetainDialog(final Activity activity, final ResponseCallback<Void> callback) {
        final PayInfoResponse.Retain retain = RechargeManager.getInstance()
                .getPayHelper().retain;
        // A missing or disabled config skips the dialog and reports SUCCESS at once, the same
        // result as the negative button.
        if (retain == null || retain.disabled) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        final PayOrder order = RechargeManager.getInstance().getOrder();
        // Read once, so the content, the title and every reported click code agree on coupon mode
        // for this dialog.
        final boolean isCouponPay = order.hasCoupon();
        final BaseDialog.DialogBuilder builder =
                new BaseDialog.DialogBuilder().setTitle2(retain.title)
                        .setWidth(ResIds.dimen("m4399_dialog_width_304"))
                        .setNegativeButton(
                                retain.negativeText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        callback.onResult(Result.SUCCESS);

                                        // The reported code depends on whether the order uses a
                                        // coupon.
                                        ClickEventReporter.reportClick(isCouponPay ? 137 : 112);
                                    }
                                })
                        .setPositiveButton(
                                retain.positiveText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        callback.onResult(Result.FAILED);

                                        ClickEventReporter.reportClick(isCouponPay ? 138 : 113);
                                    }
                                })
                        .setTheme(ResIds.styles("m4399.Operate.Theme.Dialog.Content.Translucent"))
                        .setContentLayout(ResIds.layout("m4399_ope_pay_retain_dialog"));

        new ActionDialog(activity, builder) {
            @Override
            protected void initData() {
                // All retain content is added to this container from the dialog layout.
                final LinearLayout mainContent = (LinearLayout) findViewById(ResIds.id(
                        "m4399_ope_pay_retain_content_ll"));
                // For coupon orders the builder's title is replaced by one formatted with the
                // coupon amount, and the know link is not set up.
                if (isCouponPay) {
                    final Coupon coupon = order.getCoupon();
                    setText3(
                            ResIds.id("m4399_id_tv_dialog_title"),
                            StringKit.formatResource(ResIds.string("m4399_ope_pay_retain_coupon_title"), coupon.amount));

                    View content = OperateSdk2.inflateLayout(ResIds.layout("m4399_ope_pay_retain_coupon_content"));
                    mainContent.addView(content);

                    new PayVipViewBinder().bindRetainCoupon((ViewGroup) content, coupon);
                } else {
                    addRetainContent(mainContent, retain);

                    // The label and its arrow hide together when knowText is empty; the click
                    // handler below is attached either way.
                    setInvisible(ResIds.id("m4399_ope_pay_retain_know"), TextUtils.isEmpty(retain.knowText));
                    setInvisible(ResIds.id("m4399_ope_pay_retain_know_arrow"), TextUtils.isEmpty(retain.knowText));
                    setText3(ResIds.id("m4399_ope_pay_retain_know"), retain.knowText);
                    setOnClick(ResIds.id("m4399_ope_pay_retain_know"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does nothing if knowUrl is empty.
                            showViceDialog(activity, retain.knowUrl);

                            ClickEventReporter.reportClick(139);
                        }
                    });
                }

                // Reports the dialog show once its content is built, with a code chosen by coupon
                // mode.
                ClickEventReporter.reportClick(isCouponPay ? 136 : 135);
            }
        }.show();
    }

    /**
     * Chrome client that passes each progress change to DialogWindowHelper along with its dialog,
     * so the close controls follow page loading.
     */
    private static class ProgressWebChromeClient extends AlWebView.WebViewChromeClient {
        private final Dialog dialog;

        public ProgressWebChromeClient(Dialog dlg, AlWebView webView) {
            super(webView);
            this.dialog = dlg;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DialogWindowHelper.updateCloseButtons(dialog, newProgress);
        }
    }
}
